/*
 * A MIDlet that prints a greeting on start and does nothing when paused or destroyed.
 */
package org.sample;

import javax.microedition.midlet.MIDlet;

public class HelloWorld extends MIDlet {

    protected void startApp() {
        System.out.println("Hello, world");
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
