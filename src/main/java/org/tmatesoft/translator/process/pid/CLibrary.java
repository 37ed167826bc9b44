package org.tmatesoft.translator.process.pid;

import com.sun.jna.Library;

/**
 * The C library calls used to find and signal processes.
 */
public interface CLibrary extends Library {

    int kill(int pid, int signal);

    int getpid();
}
