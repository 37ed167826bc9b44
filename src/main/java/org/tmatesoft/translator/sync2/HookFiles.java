package org.tmatesoft.translator.sync2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.SubGitHook;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * The hook scripts of one side of a mirror: pre-receive and post-receive in the Git repository,
 * or pre-commit in a local SVN repository. Our scripts run the hook program; a hook that was
 * there before is kept as NAME.backup and put back when ours are removed. A hook whose execute
 * bit is off is skipped by Git: lock() turns ours on, unlock() off.
 */
public class HookFiles {

    /** Second line of every script written here. */
    static final String MARKER = "# mirror hook: do not edit";
    private static final String BACKUP = ".backup";

    @NotNull
    private final File hooksDir;
    @Nullable
    private final File repositoryDir;
    @NotNull
    private final List<String> hookNames;
    @NotNull
    private final OsType osType;

    private HookFiles(@NotNull File hooksDir, @Nullable File repositoryDir, @NotNull List<String> hookNames,
                      @NotNull OsType osType) {
        this.hooksDir = hooksDir;
        this.repositoryDir = repositoryDir;
        this.hookNames = hookNames;
        this.osType = osType;
    }

    /** The Git hooks of the mirror of the SVN repository at svnDir. */
    @NotNull
    public static HookFiles create(@NotNull File svnDir, @NotNull File gitDir, @NotNull OsType osType,
                                   @Nullable LaunchConfiguration settings, @Nullable LocationOptions options) {
        GitRepositoryLayout layout = GitRepositoryLayout.forGitDir(gitDir);
        return new HookFiles(layout.getHooksDir(), gitDir,
                Arrays.asList(GitRepositoryLayout.PRE_RECEIVE_HOOK_NAME, GitRepositoryLayout.POST_RECEIVE_HOOK_NAME),
                osType);
    }

    /** The pre-commit hook of the local SVN repository at svnDir. */
    @NotNull
    public static HookFiles create(@NotNull File svnDir, @NotNull OsType osType, @Nullable LaunchConfiguration settings) {
        return new HookFiles(new File(svnDir, "hooks"), null, Arrays.asList("pre-commit"), osType);
    }

    /** The file that runs for the hook script path: on Windows the .bat or .cmd beside it. */
    @NotNull
    public static File resolve(@NotNull File script) {
        if (!script.isFile()) {
            for (String extension : new String[]{".bat", ".cmd", ".exe"}) {
                File file = new File(script.getPath() + extension);
                if (file.isFile()) {
                    return file;
                }
            }
        }
        return script;
    }

    /** The first hook of this side: pre-receive or pre-commit. */
    @NotNull
    public File getHookFile() {
        return getHookFile(hooksDir, hookNames.get(0));
    }

    /** True when one of our hooks is missing or only blocks (doesn't start the hook program). */
    public boolean isOutdated() {
        for (String name : hookNames) {
            File hook = getHookFile(hooksDir, name);
            if (!isOurs(hook) || !read(hook).contains(SubGitHook.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the hooks that hand each event to the hook program, run by this Java with the
     * hooks' JVM options (arguments) and the class path.
     */
    public void install(@NotNull ClassPath classPath, @Nullable List<?> arguments, boolean debug, boolean quiet) {
        for (String name : hookNames) {
            List<String> command = new ArrayList<String>();
            command.add(quote(getJavaExecutable()));
            if (arguments != null) {
                for (Object argument : arguments) {
                    command.add(quote(String.valueOf(argument)));
                }
            }
            command.add("-cp");
            command.add(quote(classPath.asString()));
            command.add(SubGitHook.class.getName());
            command.add(name);
            if (debug) {
                command.add("--debug");
            }
            // Git hooks get the Git directory; the SVN pre-commit gets its own REPOS TXN arguments.
            command.add(repositoryDir != null ? quote(repositoryDir.getAbsolutePath()) : isWindows() ? "%*" : "\"$@\"");
            String line = join(command) + (quiet ? (isWindows() ? " >NUL" : " >/dev/null") : "");
            write(name, isWindows() ? line : "exec " + line);
        }
    }

    /** Writes hooks that print the message to the pusher, then refuse the push unless accept. */
    public void installBlocking(@NotNull String message, boolean accept) {
        StringBuilder body = new StringBuilder();
        for (String line : message.split("\n")) {
            body.append(isWindows() ? "echo " + line.replaceAll("([&|<>^])", "^$1") + " 1>&2"
                    : "echo '" + line.replace("'", "'\\''") + "' 1>&2").append('\n');
        }
        body.append(isWindows() ? "exit /b " : "exit ").append(accept ? 0 : 1);
        for (String name : hookNames) {
            write(name, body.toString());
        }
    }

    /** Turns our hooks on (Git runs only executable hooks). */
    public void lock() {
        setExecutable(true);
    }

    /** Turns our hooks off; pushes pass unchecked until lock(). */
    public void unlock() {
        setExecutable(false);
    }

    /**
     * Removes our hooks from the directory and puts back the ones they replaced; true when
     * something changed.
     */
    @SneakyThrows
    public boolean remove(@NotNull File dir) {
        boolean changed = false;
        for (String name : hookNames) {
            File hook = getHookFile(dir, name);
            if (isOurs(hook)) {
                Files.delete(hook.toPath());
                changed = true;
            }
            File backup = new File(dir, hook.getName() + BACKUP);
            if (backup.isFile() && !hook.exists()) {
                changed |= backup.renameTo(hook);
            }
        }
        return changed;
    }

    /** Deletes the hooks directory when removing our hooks left it empty. */
    public void cleanup() {
        String[] children = hooksDir.list();
        if (children != null && children.length == 0 && hooksDir.delete()) {
            AppLogger.getLogger().info("Removed empty hooks directory '%s'", hooksDir);
        }
    }

    /** Undoes an install: our hooks go and the earlier ones come back. */
    public void sync() {
        remove(hooksDir);
    }

    /** Undoes the blocking hooks. */
    public void translate() {
        remove(hooksDir);
    }

    /** Undoes the SVN hook install. */
    public void init() {
        remove(hooksDir);
    }

    @SneakyThrows
    private void write(@NotNull String name, @NotNull String body) {
        File hook = getHookFile(hooksDir, name);
        try {
            Files.createDirectories(hooksDir.toPath());
            File backup = new File(hooksDir, hook.getName() + BACKUP);
            if (hook.isFile() && !isOurs(hook) && !backup.exists() && !hook.renameTo(backup)) {
                throw TranslatorException.create("Failed to back up hook '%s'", hook);
            }
            String header = isWindows() ? "@echo off\nrem " + MARKER.substring(2) : "#!/bin/sh\n" + MARKER;
            String text = header + "\n" + body + "\n";
            if (isWindows()) {
                text = text.replace("\n", "\r\n");
            }
            Files.write(hook.toPath(), text.getBytes(StandardCharsets.UTF_8));
            if (!hook.setExecutable(true, false)) {
                AppLogger.getLogger().info("Failed to make hook '%s' executable", hook);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e, "Failed to write hook '%s'", hook);
        }
    }

    private void setExecutable(boolean executable) {
        for (String name : hookNames) {
            File hook = getHookFile(hooksDir, name);
            if (isOurs(hook) && !hook.setExecutable(executable, false)) {
                AppLogger.getLogger().info("Failed to change execute permission of hook '%s'", hook);
            }
        }
    }

    @NotNull
    private File getHookFile(@NotNull File dir, @NotNull String name) {
        return new File(dir, isWindows() ? name + ".bat" : name);
    }

    private boolean isOurs(@NotNull File hook) {
        return hook.isFile() && read(hook).contains(MARKER.substring(2));
    }

    @NotNull
    private static String read(@NotNull File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /** The Java running now, the one that installs the hooks. */
    @NotNull
    private String getJavaExecutable() {
        return new File(new File(System.getProperty("java.home"), "bin"), osType == OsType.WINDOWS ? "java.exe" : "java").getAbsolutePath();
    }

    /** Batch files for SVN on Windows; Git runs its hooks with sh on every platform. */
    private boolean isWindows() {
        return osType == OsType.WINDOWS && repositoryDir == null;
    }

    @NotNull
    private static String quote(@NotNull String argument) {
        return "\"" + argument + "\"";
    }

    @NotNull
    private static String join(@NotNull List<String> parts) {
        StringBuilder line = new StringBuilder();
        for (String part : parts) {
            line.append(line.length() > 0 ? " " : "").append(part);
        }
        return line.toString();
    }
}
