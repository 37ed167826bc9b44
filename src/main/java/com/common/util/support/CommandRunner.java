package com.common.util.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.StreamPump;

/**
 * Runs an external program to its end, feeding it the given input and copying its output and
 * error streams, and returns its exit code.
 */
public class CommandRunner {

    private CommandRunner() {
    }

    /**
     * @param command     program and arguments
     * @param environment variables added to the inherited environment, or null
     * @param label       name of the run in the log; the command line is used when empty
     * @param workingDir  working directory, or null for the current one
     * @param in          standard input, or null for none
     * @param out         where standard output goes, or null to discard it
     * @param err         where standard error goes, or null to discard it
     * @return the exit code of the program
     * @throws CoreException when the program cannot be started or the wait is interrupted
     */
    public static int execute(@NotNull List command, @Nullable Map environment, @Nullable String label,
                              @Nullable File workingDir, @Nullable InputStream in,
                              @Nullable OutputStream out, @Nullable OutputStream err) throws CoreException {
        List<String> arguments = new ArrayList<String>();
        for (Object argument : command) {
            arguments.add(String.valueOf(argument));
        }
        String name = label == null || label.length() == 0 ? arguments.toString() : label;
        ProcessBuilder builder = new ProcessBuilder(arguments);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        if (environment != null) {
            for (Object entry : environment.entrySet()) {
                Map.Entry variable = (Map.Entry) entry;
                builder.environment().put(String.valueOf(variable.getKey()), String.valueOf(variable.getValue()));
            }
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new CoreException("Cannot run " + name + ": " + e.getMessage(), e);
        }
        Thread outPump = pump(process.getInputStream(), out);
        Thread errPump = pump(process.getErrorStream(), err);
        try {
            if (in != null) {
                new StreamPump(in, process.getOutputStream()).run();
            }
            process.getOutputStream().close();
        } catch (IOException e) {
            // the program may exit without reading its input
            AppLogger.getLogger().info(e, "Input of %s not fully written.", name);
        }
        try {
            int exitCode = process.waitFor();
            outPump.join();
            errPump.join();
            AppLogger.getLogger().info("%s exited with code %s.", name, exitCode);
            return exitCode;
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new CoreException("Interrupted while waiting for " + name, e);
        }
    }

    @NotNull
    private static Thread pump(@NotNull InputStream from, @Nullable OutputStream to) {
        Thread thread = new Thread(new StreamPump(from, to == null ? OutputStream.nullOutputStream() : to));
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
