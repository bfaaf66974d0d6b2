/*
 * Stands in for the NetBeans IDE: runs one refactoring on a project folder through the real
 * refactoring API, so the registered RenameRefactoringFactory takes part as it would in the IDE.
 * The nested classes do only the host's part: a folder holding nbproject/project.xml is a project,
 * its src folder is the source class path, and .java files are Java.
 *
 * Usage: RefactorExample PROJECT rename-class CLASS NEWNAME
 *                                rename-package PACKAGE NEWNAME
 *                                move-class CLASS PACKAGE
 *                                safe-delete-class CLASS
 * where CLASS and PACKAGE are dotted names.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.netbeans.api.fileinfo.NonRecursiveFolder;
import org.netbeans.api.java.classpath.ClassPath;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.MoveRefactoring;
import org.netbeans.modules.refactoring.api.RefactoringElement;
import org.netbeans.modules.refactoring.api.RefactoringSession;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.spi.java.classpath.ClassPathProvider;
import org.netbeans.spi.java.classpath.support.ClassPathSupport;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.MIMEResolver;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ServiceProvider;
import org.soltafen.renamerefactoring.RenameRefactoringPlugin;

public class RefactorExample {

    public static void main(String[] args) throws Exception {
        final FileObject dir = FileUtil.toFileObject(FileUtil.normalizeFile(new File(args[0])));
        final Project project = ProjectManager.getDefault().findProject(dir);
        System.out.println("isProjectOpen before open: " + RenameRefactoringPlugin.isProjectOpen(project));
        OpenProjects.getDefault().open(new Project[] {project}, false);
        System.out.println("isProjectOpen after open: " + RenameRefactoringPlugin.isProjectOpen(project));
        for (String text : run(create(dir, args[1], args[2], args.length > 3 ? args[3] : null))) {
            System.out.println(text);
        }
    }

    /**
     * Builds the refactoring that the command names; name is a dotted class or package name in
     * the project's src folder, and arg the new name or the target package.
     */
    public static AbstractRefactoring create(FileObject dir, String command, String name, String arg) throws Exception {
        final FileObject src = dir.getFileObject("src");
        if ("rename-package".equals(command)) {
            final FileObject folder = src.getFileObject(name.replace('.', '/'));
            final RenameRefactoring rr = new RenameRefactoring(Lookups.singleton(new NonRecursiveFolder() {
                public FileObject getFolder() {
                    return folder;
                }
            }));
            rr.setNewName(arg);
            return rr;
        }
        final FileObject fo = src.getFileObject(name.replace('.', '/') + ".java");
        if ("rename-class".equals(command)) {
            final RenameRefactoring rr = new RenameRefactoring(Lookups.singleton(fo));
            rr.setNewName(arg);
            return rr;
        } else if ("move-class".equals(command)) {
            final MoveRefactoring mr = new MoveRefactoring(Lookups.singleton(fo));
            // as in the IDE, the target package folder need not exist yet
            mr.setTarget(Lookups.singleton(Utilities.toURI(new File(FileUtil.toFile(src), arg.replace('.', '/'))).toURL()));
            return mr;
        } else if ("safe-delete-class".equals(command)) {
            return new SafeDeleteRefactoring(Lookups.singleton(fo));
        }
        throw new IllegalArgumentException("unknown command: " + command);
    }

    /**
     * Prepares the refactoring in a new session, performs it and returns the display text of
     * each queued element.
     */
    public static List<String> run(AbstractRefactoring refactoring) {
        final RefactoringSession session = RefactoringSession.create("example");
        refactoring.prepare(session);
        final List<String> texts = new ArrayList<String>();
        for (RefactoringElement element : session.getRefactoringElements()) {
            texts.add(element.getDisplayText());
        }
        session.doRefactoring(true);
        return texts;
    }

    @ServiceProvider(service = ProjectFactory.class)
    public static class Factory implements ProjectFactory {

        public boolean isProject(FileObject dir) {
            return dir.getFileObject("nbproject/project.xml") != null;
        }

        public Project loadProject(final FileObject dir, ProjectState state) {
            if (!isProject(dir)) {
                return null;
            }
            return new Project() {
                public FileObject getProjectDirectory() {
                    return dir;
                }

                public Lookup getLookup() {
                    return Lookup.EMPTY;
                }
            };
        }

        public void saveProject(Project project) {
        }
    }

    @ServiceProvider(service = ClassPathProvider.class)
    public static class SourcePath implements ClassPathProvider {

        public ClassPath findClassPath(FileObject file, String type) {
            final Project owner = FileOwnerQuery.getOwner(file);
            final FileObject src = owner == null ? null : owner.getProjectDirectory().getFileObject("src");
            if (ClassPath.SOURCE.equals(type) && src != null && (src.equals(file) || FileUtil.isParentOf(src, file))) {
                return ClassPathSupport.createClassPath(src);
            }
            return null;
        }
    }

    @ServiceProvider(service = MIMEResolver.class)
    public static class JavaMimeType extends MIMEResolver {

        public JavaMimeType() {
            super("text/x-java");
        }

        public String findMIMEType(FileObject fo) {
            return "java".equals(fo.getExt()) ? "text/x-java" : null;
        }
    }
}
