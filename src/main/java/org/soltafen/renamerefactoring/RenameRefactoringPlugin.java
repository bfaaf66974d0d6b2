/*
 * Keeps a project's build files in step with Java rename, move and safe-delete refactorings.
 * prepare finds the class or package being refactored and checks nbproject/project.xml for an Ant
 * freeform project whose compile classpath names certain libraries. It then reads
 * resources/META-INF/MANIFEST.MF and build.properties into lists of lines. The update and remove
 * helpers edit those lists in memory, rewriting MIDlet-N entries and the main.class property. If
 * any list changed, one refactoring element is queued; it holds the edited lists and writes them
 * back only when the refactoring is performed.
 */
package org.soltafen.renamerefactoring;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.StringTokenizer;

import javax.swing.text.Element;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.netbeans.api.fileinfo.NonRecursiveFolder;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.MoveRefactoring;
import org.netbeans.modules.refactoring.api.Problem;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.modules.refactoring.spi.RefactoringElementImplementation;
import org.netbeans.modules.refactoring.spi.RefactoringElementsBag;
import org.netbeans.modules.refactoring.spi.RefactoringPlugin;
import org.netbeans.modules.refactoring.spi.SimpleRefactoringElementImplementation;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.URLMapper;
import org.openide.text.PositionBounds;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RenameRefactoringPlugin implements RefactoringPlugin {

    /**
     * The refactoring this plugin was created for; its source lookup and its concrete type drive
     * everything prepare does.
     */
    private final AbstractRefactoring refactoring;

    RenameRefactoringPlugin(AbstractRefactoring refactoring) {
        this.refactoring = refactoring;
    }

    /**
     * Reports no problem, as do fastCheckParameters and checkParameters, so these checks never
     * hold the refactoring back.
     */
    public Problem preCheck() {
        return null;
    }

    public Problem fastCheckParameters() {
        return null;
    }

    /**
     * Splits on dots and requires every token to be a Java identifier, so "com.x" passes and
     * "com.1x" fails; "" and "a..b" also pass, because StringTokenizer yields no empty tokens.
     */
    private static boolean isValidPackageName(String name) {
        final StringTokenizer tokenizer = new StringTokenizer(name, "."); // NOI18N
        while (tokenizer.hasMoreTokens()) {
            if (!Utilities.isJavaIdentifier(tokenizer.nextToken())) {
                return false;
            }
        }
        return true;
    }

    public Problem checkParameters() {
        return null;
    }

    /**
     * Compares by reference identity against the currently open projects, so only the very Project
     * instance the IDE holds will match.
     */
    public static boolean isProjectOpen(Project project) {
        final Project[] opened =
                OpenProjects.getDefault().getOpenProjects();
        for (int i = 0; i < opened.length; i++) {
            if (project == opened[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Filter by Ant freeform projects with a compile classpath containing Sun SPOT jars.
     * @param projPath the project directory
     * @return true if an Ant freeform project whose compile classpath mentions
     *         "spot", "hostagent" or "wpilibj", otherwise false
     */
    private boolean checkNBProjectType(String projPath) {
        boolean result = false;

        // Only projects that have nbproject/project.xml are considered; without that file the
        // method returns false without parsing anything.
        final File proj = new File(projPath + File.separator + "nbproject" + File.separator + "project.xml");

        if (proj.exists()) {
            try {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // External general and parameter entities and external DTD loading are switched
                // off, so parsing reads nothing beyond the project file itself.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                builderFactory.setExpandEntityReferences(false);
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document document = builder.parse(proj);

                XPathFactory factory = XPathFactory.newInstance();
                XPath xpath = factory.newXPath();

                String expression = "/project/type";
                Node typeNode = (Node) xpath.evaluate(expression, document, XPathConstants.NODE);
                // The project type must match exactly. Only then is the first compile classpath
                // element two levels below configuration examined, and its text must contain one
                // of the three substrings.
                if (typeNode != null && typeNode.getTextContent().compareTo("org.netbeans.modules.ant.freeform") == 0) {
                    expression = "/project/configuration/*/*/classpath[@mode='compile']";
                    Node cpNode = (Node) xpath.evaluate(expression, document, XPathConstants.NODE);
                    if (cpNode != null) {
                        String classpath = cpNode.getTextContent();
                        result = classpath.contains("spot") || classpath.contains("hostagent") || classpath.contains("wpilibj");
                    }
                }
            } catch (Exception ex) {
            }
        }

        // Any parse or XPath failure ends up here with result still false, so such projects are
        // skipped.
        return result;
    }

    /**
     * Searches resources/META-INF for a file named MANIFEST.MF in any letter case and keeps the
     * file's real spelling; returns the empty string when the folder or file is absent.
     */
    private String findManifestFile(String projPath) {
        String manifestPath = "";

        String manifestDir = projPath + File.separator + "resources" + File.separator + "META-INF";
        File dir = new File(manifestDir);
        if (dir.exists()) {
            String[] files = dir.list();
            for (int i = 0; i < files.length; i++) {
                if (files[i].equalsIgnoreCase("MANIFEST.MF")) {
                    manifestPath = manifestDir + File.separator + files[i];
                    break;
                }
            }
        }

        return manifestPath;
    }

    private ArrayList readManifestFile(String manifestPath) {
        final ArrayList lines = new ArrayList();

        try {
            // The length test skips the empty path that findManifestFile returns when no manifest
            // exists; a read error returns whatever lines were read before it.
            if (manifestPath != null && manifestPath.length() > 12) {
                final BufferedReader in = new BufferedReader(new FileReader(manifestPath));
                while (true) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    lines.add(line);
                }
                in.close();
            }
        } catch (IOException ex) {
        }

        return lines;
    }

    /**
     * Reads lines the same way as readManifestFile, but for any path; a missing file yields an
     * empty list rather than an error.
     */
    private ArrayList readFile(String filePath) {
        final ArrayList lines = new ArrayList();

        try {
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    final BufferedReader in = new BufferedReader(new FileReader(file));
                    while (true) {
                        String line = in.readLine();
                        if (line == null) {
                            break;
                        }
                        lines.add(line);
                    }
                    in.close();
                }
            }
        } catch (IOException ex) {
        }

        return lines;
    }

    /**
     * Deletes, in place, the MIDlet-N entries that name curName and reports whether any were
     * deleted. In class mode the whole name after the last comma must match; in package mode the
     * text between that comma and the last dot must match.
     */
    private boolean removeManifest(ArrayList manifest, String curName, boolean classRenamep) {
        boolean result = false;

        for (int i = 0; i < manifest.size(); i++) {
            final String line = (String)manifest.get(i);
            final int numEnd = line.indexOf(':');
            final int nameStart = line.lastIndexOf(',') + 1;
            // An entry qualifies when it starts with MIDlet-, has only digits between index 7 and
            // the colon, and has a comma after index 7. For example, "MIDlet-1: Foo, , com.x.Foo"
            // gives numEnd 8 and nameStart 16.
            if (line.startsWith("MIDlet-") && nameStart > 8 && numEnd > 1 && line.substring(7, numEnd).matches("[0-9]+")) {
                if (classRenamep) {
                    if (line.substring(nameStart).trim().equals(curName)) {
                        // Decrementing i after a removal makes the loop revisit the index that now
                        // holds the next line, so adjacent matches are all removed.
                        manifest.remove(i--);
                        result = true;
                    }
                } else { // package
                    final int dotIndex = line.lastIndexOf('.');
                    if (line.substring(nameStart, dotIndex).trim().equals(curName)) {
                        manifest.remove(i--);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rewrites matching MIDlet-N entries in place, using the same entry test as removeManifest,
     * and returns whether any line changed; every match is rewritten, not only the first.
     */
    private boolean updateManifest(ArrayList manifest, String curName, String newName, boolean classRenamep) {
        boolean result = false;

        for (int i = 0; i < manifest.size(); i++) {
            final String line = (String)manifest.get(i);
            final int numEnd = line.indexOf(':');
            final int nameStart = line.lastIndexOf(',') + 1;
            if (line.startsWith("MIDlet-") && nameStart > 8 && numEnd > 1 && line.substring(7, numEnd).matches("[0-9]+")) {
                if (classRenamep) {
                    if (line.substring(nameStart).trim().equals(curName)) {
                        // Only the class name after the last comma is replaced. Renaming com.x.Foo
                        // to com.x.Bar turns "MIDlet-1: Foo, , com.x.Foo" into "MIDlet-1: Foo, ,
                        // com.x.Bar", so the display name and the icon field are kept.
                        manifest.set(i, line.substring(0, nameStart) + " " + newName);
                        result = true;
                    }
                } else { // package
                    final int dotIndex = line.lastIndexOf('.');
                    // class in the default package: nothing to rename
                    if (dotIndex >= nameStart && line.substring(nameStart, dotIndex).trim().equals(curName)) {
                        // Keeps the simple class name and swaps the package in front of it. With
                        // curName com.x and newName org.y the example line becomes "MIDlet-1: Foo,
                        // ,  org.y.Foo"; an empty newName leaves just "Foo".
                        manifest.set(i, line.substring(0, nameStart) + " " + (newName.length() > 0 ? newName + "." : "") + line.substring(dotIndex + 1).trim());
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Edits the main.class= line, where 11 is the key's length, and stops at the first line it
     * changes. A class rename from com.x.Main to com.x.App gives "main.class=com.x.App"; a package
     * rename from com.x to org.y gives "main.class=org.y.Main".
     */
    private boolean updateProperties(ArrayList props, String curName, String newName, boolean classRenamep) {
        for (int i = 0; i < props.size(); i++) {
            final String line = (String)props.get(i);
            if (line.startsWith("main.class=")) {
                if (classRenamep) {
                    if (line.substring(11).trim().equals(curName)) {
                        props.set(i, "main.class=" + newName);
                        return true;
                    }
                } else { // package
                    final int dotIndex = line.lastIndexOf('.');
                    // main class in the default package: nothing to rename
                    if (dotIndex >= 11 && line.substring(11, dotIndex).trim().equals(curName)) {
                        props.set(i, "main.class=" + (newName.length() > 0 ? newName + "." : "") + line.substring(dotIndex + 1).trim());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Collects the build-file edits for the current refactoring and queues at most one element for
     * them; it always returns null, so it never reports a problem.
     */
    public Problem prepare(RefactoringElementsBag refactoringElements) {
        final Lookup look = refactoring.getRefactoringSource();
        if (look == null) {
            System.out.println("Sun SPOT Rename Refactoring - refactoring source is null!!!!");
            return null;
        }

        final FileObject fo = look.lookup(FileObject.class);
        final NonRecursiveFolder folder = look.lookup(NonRecursiveFolder.class);

        // A FileObject in the source means a single class is being refactored; otherwise the
        // source is taken to be a package folder, and with neither, nothing is done.
        final boolean classRenamep = fo != null;
        final FileObject ffo = classRenamep ? fo : (folder != null ? folder.getFolder() : null);
        if (ffo != null) {
            final Project p = FileOwnerQuery.getOwner(ffo);
            final ClassPath classPath = ClassPath.getClassPath(ffo, "classpath/source");
            // The resource name is dotted and has no extension, so com/x/Foo.java gives com.x.Foo.
            // For a class, packageName keeps the trailing dot ("com.x."), so appending the new
            // simple name forms the full new name.
            final String curName = classPath.getResourceName(ffo, '.', false); // NOI18N
            final int classStart = curName.lastIndexOf('.') + 1;
            final String packageName = classRenamep ? curName.substring(0, classStart) : curName;
            String newName = ""; // NOI18N
            if (p != null) {
                final String projPath = FileUtil.getFileDisplayName(p.getProjectDirectory());
                if (checkNBProjectType(projPath)) {
                    String manifestPath = findManifestFile(projPath);
                    String propertiesPath = projPath + File.separator + "build.properties";
                    final ArrayList manifest = readManifestFile(manifestPath);
                    final ArrayList props = readFile(propertiesPath);
                    // Work continues only if the project passes checkNBProjectType and at least
                    // one of the two files yielded lines.
                    if (manifest.size() > 0 || props.size() > 0) {
                        boolean manifestp = false;
                        boolean propertiesp = false;
                        // A class rename joins the old package to the new simple name, while a
                        // package rename uses the new name as given; both are matched against
                        // curName.
                        if (refactoring instanceof RenameRefactoring) {
                            final RenameRefactoring rr = (RenameRefactoring) refactoring;
                            if (classRenamep) {
                                newName = packageName + rr.getNewName();
                            } else {
                                newName = rr.getNewName();
                            }
                            manifestp |= updateManifest(manifest, curName, newName, classRenamep);
                            propertiesp |= updateProperties(props, curName, newName, classRenamep);
                        } else if (refactoring instanceof MoveRefactoring) {
                            final MoveRefactoring mr = (MoveRefactoring) refactoring;
                            // The move target becomes a dotted package name with the moved class's
                            // simple name appended. Moving com.x.Foo to org.y gives org.y.Foo, and
                            // moving it to the default package gives just Foo; moves always use
                            // class mode. A target folder that does not exist yet is named from
                            // its nearest existing parent and the folder names below that.
                            final URL url = mr.getTarget().lookup(URL.class);
                            if (url != null) {
                                FileObject tfo = URLMapper.findFileObject(url);
                                String subName = "";
                                for (File tf = FileUtil.archiveOrDirForURL(url); tfo == null && tf != null && tf.getParentFile() != null; tf = tf.getParentFile()) {
                                    subName = "." + tf.getName() + subName;
                                    tfo = FileUtil.toFileObject(FileUtil.normalizeFile(tf.getParentFile()));
                                }
                                String toName = tfo != null ? classPath.getResourceName(tfo, '.', false) : null;
                                if (toName != null) {
                                    toName = (toName + subName).replaceFirst("^\\.", "");
                                    if (toName.length() > 0) {
                                        toName = toName + '.' + curName.substring(classStart);
                                    } else {
                                        toName = curName.substring(classStart);
                                    }
                                    manifestp |= updateManifest(manifest, curName, toName, true);
                                    propertiesp |= updateProperties(props, curName, toName, true);
                                }
                            }
                        } else if (refactoring instanceof SafeDeleteRefactoring) {
                            // Each FileObject in the source is removed from the manifest by its
                            // dotted name; build.properties is left untouched on delete.
                            for (FileObject rf : look.lookupAll(FileObject.class)) {
                                String rName = classPath.getResourceName(rf, '.', false);
                                if (rName != null) {
                                    manifestp |= removeManifest(manifest, rName, true);
                                }
                            }
                        }
                        // For a file that did not change, the path and lines are cleared, so the
                        // element describes and writes only changed files. The element's parent
                        // file is the manifest if it changed, and otherwise build.properties.
                        if (manifestp || propertiesp) {
                            if (!manifestp) {
                                manifestPath = "";
                                manifest.clear();
                            }
                            if (!propertiesp) {
                                propertiesPath = "";
                                props.clear();
                            }
                            refactoringElements.add(refactoring, new SPOTRenameRefactoringElement(refactoring, manifestp ? manifestPath : propertiesPath, manifestPath, manifest, propertiesPath, props));
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Does nothing; prepare has no point at which it checks for cancellation.
     */
    public void cancelRequest() {
    }

    /**
     * Carries the edited manifest and properties lines from prepare until the refactoring is
     * performed; a list that prepare left empty means that file is neither described nor written.
     */
    private static class SPOTRenameRefactoringElement extends SimpleRefactoringElementImplementation implements RefactoringElementImplementation {

        private AbstractRefactoring refactoring;
        private String filePath;
        private String manifestPath;
        private ArrayList manifest;
        private String propertiesPath;
        private ArrayList props;

        public SPOTRenameRefactoringElement(AbstractRefactoring refactoring, String filePath, String manifestPath, ArrayList manifest, String propertiesPath, ArrayList props) {
            this.refactoring = refactoring;
            this.filePath = filePath;
            this.manifestPath = manifestPath;
            this.manifest = manifest;
            this.propertiesPath = propertiesPath;
            this.props = props;
        }

        public Lookup getLookup() {
            return refactoring.getRefactoringSource();
        }

        public String getText() {
            return getDisplayText();
        }

        /**
         * Gives one line of text per file to be changed, with a newline only when both apply.
         */
        public String getDisplayText() {
            return (props.size() > 0 ? "Update main class name in build.properties" : "") +
                   (props.size() > 0 && manifest.size() > 0 ? "\n" : "") + 
                   (manifest.size() > 0 ? "Update MIDlet class name(s) in manifest file" : "");
        }

        /**
         * No Java element or text position is tied to this change, so both this and getPosition
         * return null.
         */
        public Element getJavaElement() {
            return null;
        }

        public PositionBounds getPosition() {
            return null;
        }

        /**
         * Overwrites each file from its edited lines; prepare only reads, so nothing reaches disk
         * before this call.
         */
        public void performChange() {
            // write out manifest
            if (manifest.size() > 0) {
                writeFile(manifestPath, manifest);
            }
            // write out properties
            if (props.size() > 0) {
                writeFile(propertiesPath, props);
            }
        }

        /**
         * Resolves filePath, which is the manifest when it changed and otherwise build.properties,
         * to a FileObject.
         */
        public FileObject getParentFile() {
            return FileUtil.toFileObject(new File(filePath));
        }

        /**
         * Replaces the whole file and writes each line with println, so every line ends with the
         * platform separator; if the file cannot be opened it is left unchanged and the refactoring
         * fails with an IllegalStateException.
         */
        private void writeFile(String fname, ArrayList lines) {
            if (lines != null && lines.size() > 0) {
                try {
                    final PrintStream out = new PrintStream(new File(fname));

                    for (final ListIterator iter = lines.listIterator(); iter.hasNext();) {
                        out.println(iter.next());
                    }
                    out.close();
                } catch (IOException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }

        /**
         * Serializes the DOM document to dst with a default Transformer; configuration and
         * transform errors are dropped without notice.
         */
        private void writeXmlFile(Document doc, String dst) {
            try {
                // Prepare the DOM document for writing
                Source source = new DOMSource(doc);
        
                // Prepare the output file
                File file = new File(dst);
                Result result = new StreamResult(file);
        
                // Write the DOM document to the file
                Transformer xformer = TransformerFactory.newInstance().newTransformer();
                xformer.transform(source, result);
            } catch (TransformerConfigurationException configException) {
            } catch (TransformerException transformException) {
            }
        }
    }
}
