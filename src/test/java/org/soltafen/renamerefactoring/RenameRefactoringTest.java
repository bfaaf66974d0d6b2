/*
 * Runs each job through the real refactoring API on a copy of example/spot-sample, with the
 * example's host part standing in for the IDE.
 */
package org.soltafen.renamerefactoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import example.RefactorExample;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SingleCopyRefactoring;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.lookup.Lookups;

/**
 * Each test works on its own fresh copy of the sample, so one test's rewrites of the manifest or
 * build.properties never reach another, and most tests check the file text after the refactoring
 * has run, not only the queued elements.
 */
public class RenameRefactoringTest {

    /**
     * renameClass expects these two texts as one element's text, joined by a newline, while
     * safeDeleteClass expects the manifest text alone.
     */
    private static final String PROPERTIES_TEXT = "Update main class name in build.properties";
    private static final String MANIFEST_TEXT = "Update MIDlet class name(s) in manifest file";
    /**
     * The manifest path relative to the copied project root; manifestFoundInAnyLetterCase renames
     * this file to lower case.
     */
    private static final String MANIFEST = "resources/META-INF/MANIFEST.MF";

    /**
     * TemporaryFolder gives each test method new folders and removes them afterwards, so
     * copySample can be called several times within one test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File copySample() throws IOException {
        final Path from = Paths.get("example", "spot-sample");
        final Path to = temp.newFolder().toPath();
        // Files.walk yields a folder before its contents, so copying a folder creates it empty
        // before its files are copied into it; try-with-resources closes the walk's stream.
        try (Stream<Path> paths = Files.walk(from)) {
            // Casting the method reference to Iterable allows a plain for loop, so an IOException
            // from Files.copy propagates as it is instead of having to be caught inside a lambda.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The first path walked is the sample folder itself; relativized against itself it
                // resolves to the folder newFolder already made, which would make the copy throw
                // without REPLACE_EXISTING.
                Files.copy(path, to.resolve(from.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return to.toFile();
    }

    /**
     * read and write both use UTF-8, so text read before a run compares equally with text read
     * after it.
     */
    private static String read(File dir, String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the whole file with the given text.
     */
    private static void write(File dir, String path, String text) throws IOException {
        Files.write(new File(dir, path).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * toFileObject needs a normalized file, so the folder passes through normalizeFile first; the
     * returned list holds the queued elements' display texts.
     */
    private static List<String> run(File dir, String command, String name, String arg) throws Exception {
        return RefactorExample.run(RefactorExample.create(FileUtil.toFileObject(FileUtil.normalizeFile(dir)), command, name, arg));
    }

    /**
     * The manifest keeps HelloWorld as the MIDlet's display name and changes only the class name
     * after it.
     */
    @Test
    public void renameClass() throws Exception {
        final File dir = copySample();
        final List<String> texts = run(dir, "rename-class", "org.sample.HelloWorld", "Greeter");
        assertTrue(texts.contains(PROPERTIES_TEXT + "\n" + MANIFEST_TEXT));
        assertTrue(read(dir, MANIFEST).contains("MIDlet-1: HelloWorld, , org.sample.Greeter\n"));
        assertTrue(read(dir, "build.properties").contains("main.class=org.sample.Greeter\n"));
    }

    /**
     * Only HelloWorld's entries move to org.demo; Blinker's line in org.sample.lights stays, since
     * create renames the package as a non-recursive folder.
     */
    @Test
    public void renamePackage() throws Exception {
        final File dir = copySample();
        run(dir, "rename-package", "org.sample", "org.demo");
        final String manifest = read(dir, MANIFEST);
        assertTrue(manifest.contains("MIDlet-1: HelloWorld, , org.demo.HelloWorld\n"));
        assertTrue(manifest.contains("MIDlet-2: Blinker, , org.sample.lights.Blinker\n"));
        assertTrue(read(dir, "build.properties").contains("main.class=org.demo.HelloWorld\n"));
    }

    /**
     * Moves HelloWorld first into a package that exists, then, on a separate copy, into one whose
     * folder does not exist yet.
     */
    @Test
    public void moveClass() throws Exception {
        final File dir = copySample();
        run(dir, "move-class", "org.sample.HelloWorld", "org.sample.lights");
        assertTrue(read(dir, MANIFEST).contains("MIDlet-1: HelloWorld, , org.sample.lights.HelloWorld\n"));
        assertTrue(read(dir, "build.properties").contains("main.class=org.sample.lights.HelloWorld\n"));
        // a package folder that does not exist yet
        final File fresh = copySample();
        run(fresh, "move-class", "org.sample.HelloWorld", "org.sample.extra");
        assertTrue(read(fresh, MANIFEST).contains("MIDlet-1: HelloWorld, , org.sample.extra.HelloWorld\n"));
        assertTrue(read(fresh, "build.properties").contains("main.class=org.sample.extra.HelloWorld\n"));
    }

    /**
     * The safe delete drops HelloWorld's manifest line, keeps Blinker's, and leaves
     * build.properties equal to its text from before the run.
     */
    @Test
    public void safeDeleteClass() throws Exception {
        final File dir = copySample();
        final String props = read(dir, "build.properties");
        final List<String> texts = run(dir, "safe-delete-class", "org.sample.HelloWorld", null);
        assertTrue(texts.contains(MANIFEST_TEXT));
        final String manifest = read(dir, MANIFEST);
        assertFalse(manifest.contains("HelloWorld"));
        assertTrue(manifest.contains("MIDlet-2: Blinker, , org.sample.lights.Blinker\n"));
        assertEquals(props, read(dir, "build.properties"));
    }

    /**
     * createInstance returns null both for a rename of a file that is not Java and for a copy
     * refactoring, even when it is run on a Java file.
     */
    @Test
    public void factoryTurnsAwayOtherFilesAndRefactorings() throws Exception {
        final FileObject dir = FileUtil.toFileObject(FileUtil.normalizeFile(copySample()));
        final FileObject java = dir.getFileObject("src/org/sample/HelloWorld.java");
        final RenameRefactoringFactory factory = new RenameRefactoringFactory();
        assertNull(factory.createInstance(new RenameRefactoring(Lookups.singleton(dir.getFileObject("build.properties")))));
        assertNull(factory.createInstance(new SingleCopyRefactoring(Lookups.singleton(java))));
    }

    @Test
    public void otherProjectsAreLeftAlone() throws Exception {
        // Each kind spoils the project in one way; in every one a rename must queue no combined
        // element and leave both files unchanged.
        for (String kind : Arrays.asList("no project.xml", "not freeform", "no spot library")) {
            final File dir = copySample();
            final String xml = read(dir, "nbproject/project.xml");
            if (kind.equals("no project.xml")) {
                // the IDE already knows the project, as it would one of another type
                ProjectManager.getDefault().findProject(FileUtil.toFileObject(FileUtil.normalizeFile(dir)));
                new File(dir, "nbproject/project.xml").delete();
            } else if (kind.equals("not freeform")) {
                // Every occurrence of ant.freeform is replaced, so the project type no longer
                // reads as freeform.
                write(dir, "nbproject/project.xml", xml.replace("ant.freeform", "java.j2seproject"));
            } else {
                // String.replace changes every occurrence of spot in the file, including any
                // inside longer words.
                write(dir, "nbproject/project.xml", xml.replace("spot", "other"));
            }
            final String manifest = read(dir, MANIFEST);
            final String props = read(dir, "build.properties");
            final List<String> texts = run(dir, "rename-class", "org.sample.HelloWorld", "Greeter");
            // The kind string is the assertion message, so a failure names the variant that broke.
            assertFalse(kind, texts.contains(PROPERTIES_TEXT + "\n" + MANIFEST_TEXT));
            assertEquals(kind, manifest, read(dir, MANIFEST));
            assertEquals(kind, props, read(dir, "build.properties"));
        }
    }

    @Test
    public void projectOpenOnlyAfterOpening() throws Exception {
        final Project project = ProjectManager.getDefault().findProject(FileUtil.toFileObject(FileUtil.normalizeFile(copySample())));
        assertFalse(RenameRefactoringPlugin.isProjectOpen(project));
        // The false argument tells OpenProjects not to open subprojects as well.
        OpenProjects.getDefault().open(new Project[] {project}, false);
        assertTrue(RenameRefactoringPlugin.isProjectOpen(project));
    }

    @Test
    public void manifestFoundInAnyLetterCase() throws Exception {
        final File dir = copySample();
        // After the rename only the lower-case name is present, so the rewrite below shows the
        // manifest is found regardless of letter case.
        new File(dir, MANIFEST).renameTo(new File(dir, "resources/META-INF/manifest.mf"));
        run(dir, "rename-class", "org.sample.HelloWorld", "Greeter");
        assertTrue(read(dir, "resources/META-INF/manifest.mf").contains("MIDlet-1: HelloWorld, , org.sample.Greeter\n"));
    }

    @Test
    public void everyMidletLineNamingTheClassChanges() throws Exception {
        // This three-line manifest replaces the sample's, with two MIDlet entries naming the same
        // class.
        final String lines = "MIDlet-1: HelloWorld, , org.sample.HelloWorld\nMIDlet-2: Hello, , org.sample.HelloWorld\n"
                + "MIDlet-3: Blinker, , org.sample.lights.Blinker\n";
        final File renamed = copySample();
        write(renamed, MANIFEST, lines);
        run(renamed, "rename-class", "org.sample.HelloWorld", "Greeter");
        assertEquals("MIDlet-1: HelloWorld, , org.sample.Greeter\nMIDlet-2: Hello, , org.sample.Greeter\n"
                + "MIDlet-3: Blinker, , org.sample.lights.Blinker\n", read(renamed, MANIFEST));
        // A second copy is needed because the rename above already rewrote the first one's
        // manifest.
        final File deleted = copySample();
        write(deleted, MANIFEST, lines);
        run(deleted, "safe-delete-class", "org.sample.HelloWorld", null);
        assertEquals("MIDlet-3: Blinker, , org.sample.lights.Blinker\n", read(deleted, MANIFEST));
    }
}
