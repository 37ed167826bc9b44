/*
 * Answers the platform questions for Windows: the OS type, default and install folders, the
 * current process id, whether a process runs, ending a process, and file permissions. The process
 * methods ask Kernel32Holder for the kernel library on each call and fall back when it gives null:
 * the superclass id for the pid, false for killing and for checking. Each process call opens a
 * handle with only the access it needs and closes it in a finally block. The permission methods
 * only add rights; none removes any.
 */
package org.tmatesoft.translator.process.win32;

import java.io.File;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Kernel32Holder;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * Windows platform: processes are queried and ended through the kernel library; file permissions
 * need no change.
 */
public class Win32Platform extends PlatformEnvironment {

    @Override
    public OsType getOsType() {
        return OsType.WINDOWS;
    }

    /**
     * The program's folder under %ProgramData%, or under the user's home when that is not set.
     */
    @NotNull
    @Override
    protected File getSystemDefaultDir() {
        String programData = System.getenv("ProgramData");
        File base = programData != null ? new File(programData) : new File(System.getProperty("user.home"));
        return new File(base, ProductVersion.getInstance().getProgramName());
    }

    @Nullable
    @Override
    protected File getUserDefaultDir() {
        return getHomeConfigDir();
    }

    @Override
    protected File getInstallDir(File script) {
        // The script file itself is returned unchanged as the install folder.
        return script;
    }

    @Override
    public int getPid() {
        // When the kernel library is not available, the id comes from the superclass instead.
        IKernel32 kernel32 = Kernel32Holder.getKernel32();
        if (kernel32 != null) {
            return kernel32.GetCurrentProcessId();
        }
        return super.getPid();
    }

    /**
     * Ends the process; true when it was ended.
     */
    @Override
    protected boolean killProcess(int pid) {
        IKernel32 kernel32 = Kernel32Holder.getKernel32();
        if (kernel32 == null) {
            return false;
        }
        // The handle asks only for the right to terminate; a null handle means the open failed,
        // and that is reported as not ended.
        Pointer process = kernel32.OpenProcess(IKernel32.PROCESS_TERMINATE, false, pid);
        if (process == null) {
            return false;
        }
        try {
            // The ended process gets exit code 1.
            boolean killed = kernel32.TerminateProcess(process, 1);
            AppLogger.getLogger().info("Windows: process %s %s.", pid, killed ? "killed" : "was not killed");
            return killed;
        } finally {
            // The handle is closed whether TerminateProcess succeeded, failed or threw.
            kernel32.CloseHandle(process);
        }
    }

    @Override
    protected boolean checkRunning(int pid) {
        IKernel32 kernel32 = Kernel32Holder.getKernel32();
        if (kernel32 == null) {
            // Without the kernel library no process can be checked, so every pid reads as not
            // running.
            return false;
        }
        Pointer process = kernel32.OpenProcess(IKernel32.PROCESS_QUERY_LIMITED_INFORMATION, false, pid);
        if (process == null) {
            return false;
        }
        try {
            IntByReference exitCode = new IntByReference();
            // A failed GetExitCodeProcess call also gives false, because the && stops before the
            // exit code is read.
            return kernel32.GetExitCodeProcess(process, exitCode) && exitCode.getValue() == IKernel32.STILL_ACTIVE;
        } finally {
            kernel32.CloseHandle(process);
        }
    }

    @Override
    public void setExecutable(boolean recursive, File... paths) {
        // Windows decides executability by file name, not by permission bits.
    }

    @Override
    public void setWritable(boolean recursive, File... paths) {
        for (File path : paths) {
            if (path != null) {
                // Passing false for ownerOnly makes the file writable for every user, not only its
                // owner.
                path.setWritable(true, false);
                // listFiles gives null for a plain file or on an I/O error, so recursion stops at
                // files.
                File[] children = recursive ? path.listFiles() : null;
                if (children != null) {
                    setWritable(true, children);
                }
            }
        }
    }

    @Override
    public void clearPermissions(File... paths) {
        for (File path : paths) {
            if (path != null) {
                // Only read access for all users is added; no existing permission is taken away.
                path.setReadable(true, false);
            }
        }
    }

    @Override
    protected String getJavaExecutableName() {
        return "java.exe";
    }
}
