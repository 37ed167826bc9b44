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

/**
 * Runs another program to its end: feeds it the input, collects its output and error streams, and
 * returns its exit code.
 */
public class CommandRunner {

    private CommandRunner() {
    }

    /**
     * @param commandLine the program and its arguments
     * @param env         variables added to this process's environment, or null
     * @param name        how error messages name the program; empty for its command line
     * @param workingDir  the directory to run in, or null for the current one
     * @param in          what the program reads, or null for nothing
     * @param out         receives the program's output, or null to drop it
     * @param err         receives the program's error output, or null to drop it
     */
    public static int execute(@NotNull List commandLine, @Nullable Map env, @NotNull String name,
                              @Nullable File workingDir, @Nullable InputStream in, @Nullable OutputStream out,
                              @Nullable OutputStream err) throws CoreException {
        List<String> command = new ArrayList<String>();
        for (Object arg : commandLine) {
            command.add(String.valueOf(arg));
        }
        String displayName = name.length() == 0 ? String.join(" ", command) : name;
        ProcessBuilder builder = new ProcessBuilder(command);
        if (workingDir != null) {
            builder.directory(workingDir);
        }
        if (env != null) {
            for (Object key : env.keySet()) {
                builder.environment().put(String.valueOf(key), String.valueOf(env.get(key)));
            }
        }
        try {
            Process process = builder.start();
            Thread outPump = pump(process.getInputStream(), out);
            Thread errPump = pump(process.getErrorStream(), err);
            try (OutputStream stdin = process.getOutputStream()) {
                if (in != null) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        stdin.write(buffer, 0, read);
                    }
                }
            } catch (IOException e) {
                // the program stopped reading its input; its exit code tells the outcome
            }
            int exitCode = process.waitFor();
            outPump.join();
            errPump.join();
            return exitCode;
        } catch (IOException e) {
            throw new CoreException("Failed to run '" + displayName + "'", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CoreException("Interrupted while waiting for '" + displayName + "'", e);
        }
    }

    @NotNull
    private static Thread pump(@NotNull final InputStream from, @Nullable final OutputStream to) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    int read;
                    while ((read = from.read(buffer)) >= 0) {
                        if (to != null) {
                            to.write(buffer, 0, read);
                        }
                    }
                } catch (IOException ignored) {
                    // the stream ends with the program
                }
            }
        }, "command-output");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
