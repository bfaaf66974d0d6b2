/*
 * A MIDlet that prints one line on start; pausing and destroying it do nothing.
 */
package org.sample.lights;

import javax.microedition.midlet.MIDlet;

public class Blinker extends MIDlet {

    protected void startApp() {
        System.out.println("Blink");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
