/*
 * Loads the Windows Kernel32 library through JNA once, during class initialization, using the
 * Unicode variants of the API; getKernel32 hands out that single shared proxy, so callers must
 * check it for null.
 */
package org.tmatesoft.translator.process;

import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

import org.tmatesoft.translator.process.win32.IKernel32;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class Kernel32Holder {

    private static final IKernel32 kernel32;
    
    // stays null on other platforms or when the library cannot be loaded
    static {
        IKernel32 temp;
        if (PlatformEnvironment.isWindows) {
            // Catching Throwable also covers linkage errors such as UnsatisfiedLinkError, which
            // are not Exceptions.
            try {
                temp = (IKernel32) Native.loadLibrary("Kernel32", IKernel32.class, W32APIOptions.UNICODE_OPTIONS);
            } catch (Throwable e) {
                temp = null;
            }
        } else {
            temp = null;
        }
        kernel32 = temp;
    }
    
    public static IKernel32 getKernel32() {
        return kernel32;
    }
    
}
