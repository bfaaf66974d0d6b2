/*
 * Decides whether the refactoring plugin in this package takes part in a NetBeans refactoring. It
 * returns one for rename, move and safe-delete refactorings whose source is a Java file or has no
 * FileObject at all, and null in every other case.
 */
package org.soltafen.renamerefactoring;

import org.netbeans.modules.refactoring.api.AbstractRefactoring;
import org.netbeans.modules.refactoring.api.MoveRefactoring;
import org.netbeans.modules.refactoring.api.RenameRefactoring;
import org.netbeans.modules.refactoring.api.SafeDeleteRefactoring;
import org.netbeans.modules.refactoring.spi.RefactoringPlugin;
import org.netbeans.modules.refactoring.spi.RefactoringPluginFactory;
import org.openide.filesystems.FileObject;
import org.openide.util.Lookup;

public class RenameRefactoringFactory implements RefactoringPluginFactory {

    private static final String JAVA_MIME_TYPE = "text/x-java";

    @Override
    public RefactoringPlugin createInstance(AbstractRefactoring refactoring) {
        final Lookup look = refactoring.getRefactoringSource();
        final FileObject fo = look.lookup(FileObject.class);
        // A source with no FileObject still passes, so folder-based package refactorings reach the
        // plugin, while any non-Java file is turned away.
        if (fo == null || JAVA_MIME_TYPE.equals(fo.getMIMEType())) {
            if (refactoring instanceof RenameRefactoring) {
                return new RenameRefactoringPlugin(refactoring);
            } else if (refactoring instanceof MoveRefactoring) {
                return new RenameRefactoringPlugin(refactoring);
            } else if (refactoring instanceof SafeDeleteRefactoring) {
                return new RenameRefactoringPlugin(refactoring);
            }
        }
        return null;
    }
}
