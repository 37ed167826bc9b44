/*
 * Sets a directory property, named after the program plus ":lock", through the editor passed in,
 * but only in callbacks b and d; the other six callbacks do nothing. The single instance LOCK_HOOK
 * passes a null property value.
 */
package org.tmatesoft.translator.setup;

import com.a.a.a.b.d.M;
import com.a.a.a.c.aD;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.translator.util.ProductVersion;

class LockMarker implements aD {

    public static final LockMarker LOCK_HOOK = new LockMarker(ProductVersion.getInstance().getProgramName()
            + ":" + "lock", null);

    private final String lockName;
    private final SVNPropertyValue lockValue;

    /**
     * Private constructor, so LOCK_HOOK is the only instance that exists.
     */
    private LockMarker(@NotNull String lockName, @Nullable SVNPropertyValue lockValue) {
        this.lockName = lockName;
        this.lockValue = lockValue;
    }

    public void a(M editor, String path) {
        //do nothing
    }

    public void b(M editor, String path) {
        // The path argument is ignored; lockName and lockValue go to the editor unchanged, as they
        // do in d.
        editor.changeDirProperty(lockName, lockValue);
    }

    public void c(M editor, String path) {
        //do nothing
    }

    public void d(M editor, String path) {
        editor.changeDirProperty(lockName, lockValue);
    }

    public void e(M editor, String path) {
        //do nothing
    }

    public void f(M editor, String path) {
        //do nothing
    }

    public void g(M editor, String path) {
        //do nothing
    }

    public void h(M editor, String path) {
        //do nothing
    }
}
