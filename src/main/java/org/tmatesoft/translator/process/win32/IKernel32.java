/*
 * JNA stdcall bindings to Windows kernel functions: a handle from OpenProcess is used with
 * GetExitCodeProcess or TerminateProcess and then released with CloseHandle.
 */
package org.tmatesoft.translator.process.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The Windows kernel calls used to find, query and end processes.
 */
public interface IKernel32 extends StdCallLibrary {

    int PROCESS_TERMINATE = 0x0001;
    int PROCESS_QUERY_LIMITED_INFORMATION = 0x1000;
    /**
     * The exit code GetExitCodeProcess reports for a process that is still running.
     */
    int STILL_ACTIVE = 259;

    int GetCurrentProcessId();

    Pointer OpenProcess(int desiredAccess, boolean inheritHandle, int processId);

    boolean GetExitCodeProcess(Pointer process, IntByReference exitCode);

    boolean TerminateProcess(Pointer process, int exitCode);

    boolean CloseHandle(Pointer handle);
}
