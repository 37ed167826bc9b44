/*
 * Abstract per-OS base for locating the program's system and user directories, preparing temp and
 * native-library directories, and launching and watching external processes. forCurrentPlatform
 * picks the Windows subclass or one of two POSIX subclasses. Subclasses supply the default
 * directories, hook resolution, permission changes, the java executable name, and pid-level kill
 * and liveness checks. Directory lookups try, in order, a static override set through the setters,
 * a system property, then the subclass default; the overrides are shared by all instances and
 * accessed under the class lock. Command runners build a command line, feed optional stdin, and
 * turn the outcome into a string, null or false, logging failures instead of throwing.
 */
package org.tmatesoft.translator.util;

import com.common.util.support.CommandRunner;
import com.shared.lib.core.errors.CoreException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.pid.JnaProcessControl;
import org.tmatesoft.translator.process.pid.UnixProcessControl;
import org.tmatesoft.translator.process.win32.Win32Platform;
import org.tmatesoft.translator.crypto.LicenseStore;
import org.tmatesoft.translator.crypto.RegistryUrl;

public abstract class PlatformEnvironment {

    /**
     * OS flags copied from SVNFileUtil once at class initialization; forCurrentPlatform branches
     * on isWindows and isOSX.
     */
    public static final boolean isWindows = SVNFileUtil.isWindows;
    public static final boolean isOS2 = SVNFileUtil.isOS2;
    public static final boolean isOSX = SVNFileUtil.isOSX;
    public static final boolean isBSD = SVNFileUtil.isBSD;
    public static boolean isLinux = SVNFileUtil.isLinux;
    public static final boolean isSolaris = SVNFileUtil.isSolaris;
    public static final boolean isOpenVMS = SVNFileUtil.isOpenVMS;

    /**
     * Read with Boolean.getBoolean, so only the value "true" (in any case) selects the JNA-based
     * POSIX implementation.
     */
    public static final String USE_JNA_PLATFORM_PROPERTY = "subgit.useJnaPlatform";
    /**
     * System properties consulted by getSystemPath and getUserPath when no static override is set.
     */
    public static final String SYSTEM_PATH_PROPERTY = "subgit.systemPath";
    public static final String USER_PATH_PROPERTY = "subgit.userPath";
    /**
     * Subdirectory appended by getVersionedSystemDir and getVersionedUserDir, and therefore part
     * of both registry locations.
     */
    public static final String FORMAT_DIR = "v1";

    /**
     * Static overrides that win over both the system property and the platform default; the
     * synchronized setters write them and the synchronized getters read them under the same class
     * lock.
     */
    public static File systemPathOverride;
    public static File userPathOverride;
    /**
     * Per-instance flags: keepTemp is exposed to subclasses through isKeepTemp, and interactive is
     * exposed to any caller through isInteractive.
     */
    private boolean keepTemp;
    private boolean interactive;

    /**
     * With no override, a null env is replaced by forCurrentPlatform() to supply the default, and
     * a set SYSTEM_PATH_PROPERTY replaces that default. Because the default passed to getProperty
     * is a non-null path here, the property branch yields a File.
     */
    @NotNull
    public static synchronized File getSystemPath(@Nullable PlatformEnvironment env) {
        if (systemPathOverride != null) {
            return systemPathOverride;
        }

        if (env == null) {
            env = forCurrentPlatform();
        }

        File defaultValue = env.getSystemDefaultDir();
        String result = System.getProperty(SYSTEM_PATH_PROPERTY, defaultValue.getAbsolutePath());
        if (result == null) {
            return defaultValue;
        }
        return new File(result);
    }

    public static synchronized void setSystemPath(@NotNull File path) {
        systemPathOverride = path;
    }

    /**
     * Same order as getSystemPath, but the platform may have no user default. Then, with the
     * property unset, getProperty receives a null default and the method returns null.
     */
    @Nullable
    public static synchronized File getUserPath(@Nullable PlatformEnvironment env) {
        if (userPathOverride != null) {
            return userPathOverride;
        }

        if (env == null) {
            env = forCurrentPlatform();
        }

        File defaultValue = env.getUserDefaultDir();
        String result = System.getProperty(USER_PATH_PROPERTY, defaultValue == null ? null : defaultValue.getAbsolutePath());
        if (result == null) {
            return defaultValue;
        }
        return new File(result);
    }

    public static synchronized void setUserPath(@NotNull File path) {
        userPathOverride = path;
    }

    /**
     * The subclass's getInstallDir maps the hook to the file actually run. When it returns null,
     * nothing runs and null is returned, which callers cannot tell apart from a failed run or one
     * with no output.
     */
    @Nullable
    public String runHook(File hook, List args, String stdin, String charsetName, Map env, File workingDir) {
        File path = getInstallDir(hook);
        if (path == null) {
            AppLogger.getLogger().info("Unable to trigger the hook: %s; file is missing", hook);
            return null;
        }

        return runCommandForOutput(path, args, stdin, charsetName, env, workingDir);
    }

    /**
     * Subclass contract: returning null makes runHook skip the run.
     */
    protected abstract File getInstallDir(File hook);

    public void setKeepTemp(boolean keepTemp) {
        this.keepTemp = keepTemp;
    }

    protected boolean isKeepTemp() {
        return keepTemp;
    }

    /**
     * Whether a user at a console may be asked for input during this run.
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Keeps java.io.tmpdir when it passes isTempDirWritable; otherwise it repoints that property
     * to pathPlaceholder for the rest of the JVM. The chosen directory and its "jna" subdirectory
     * get non-recursive permission changes only when this call creates them, since mkdirs returns
     * false for existing ones. The original tmpdir gets setWritable and the placeholder gets
     * setExecutable. FileUtils.initialize runs last, after java.io.tmpdir has its final value.
     */
    public void prepareTempDirs(@NotNull File pathPlaceholder, @Nullable File path) {
        String tempDirPath = pathPlaceholder.getAbsolutePath();
        final File resultPath;
        String tmpdir = System.getProperty("java.io.tmpdir");
        boolean tmpdirExists = isTempDirWritable(tmpdir);
        if (tmpdirExists) {
            resultPath = new File(tmpdir).getAbsoluteFile();
        } else {
            System.setProperty("java.io.tmpdir", tempDirPath);
            resultPath = pathPlaceholder.getAbsoluteFile();

            AppLogger.getLogger().info("Set temporary directory: %s", tempDirPath);
        }

        if (!resultPath.isDirectory() && resultPath.mkdirs()) {
            AppLogger.getLogger().info("Created temporary directory: %s", tempDirPath);

            if (tmpdirExists) {
                setWritable(false, resultPath);
            } else {
                setExecutable(false, resultPath);
            }
        }

        setJnaBootPath(path);
        File jnaPath = new File(resultPath, "jna");
        if (jnaPath.mkdirs()) {
            AppLogger.getLogger().info("Created JNA directory: %s", jnaPath);

            if (tmpdirExists) {
                setWritable(false, jnaPath);
            } else {
                setExecutable(false, jnaPath);
            }
        }

        FileUtils.initialize();
    }

    /**
     * An existing but unwritable "jna" subdirectory disqualifies an otherwise writable tmpdir; a
     * missing one passes because prepareTempDirs creates it.
     */
    private boolean isTempDirWritable(@Nullable String tempDirPath) {
        if (tempDirPath == null) {
            return false;
        }

        File tmpdir = new File(tempDirPath).getAbsoluteFile();
        if (!tmpdir.canWrite()) {
            return false;
        }

        File jna = new File(tmpdir, "jna");
        if (!jna.exists()) {
            return true;
        }

        return jna.canWrite();
    }

    /**
     * Appends rather than replaces: an existing "/opt/lib" and path "/x" give "/opt/lib:/x" on
     * POSIX. A null path leaves both JNA properties untouched, including the library name.
     */
    private void setJnaBootPath(@Nullable File path) {
        if (path == null) {
            return;
        }

        String libraryPath = System.getProperty("jna.boot.library.path");
        if (libraryPath == null) {
            System.setProperty("jna.boot.library.path", path.getAbsolutePath());
        } else {
            System.setProperty("jna.boot.library.path", libraryPath + File.pathSeparator + path.getAbsolutePath());
        }

        System.setProperty("jna.boot.library.name", "jnidispatch");
    }

    /**
     * Returns a new instance on each call. Every non-Windows OS other than OS X, including BSD and
     * Solaris, is reported as LINUX.
     */
    public static PlatformEnvironment forCurrentPlatform() {
        if (isWindows) {
            return new Win32Platform();
        } else {
            OsType osType = isOSX ? OsType.OSX : OsType.LINUX;

            if (Boolean.getBoolean(USE_JNA_PLATFORM_PROPERTY)) {
                AppLogger.getLogger().info("Posix: JNA-based platform is chosen as directed by the system property.");
                return new JnaProcessControl(osType);
            } else {
                AppLogger.getLogger().info("Posix: Non-JNA platform is chosen.");
                return new UnixProcessControl(osType);
            }
        }
    }

    public abstract OsType getOsType();

    @NotNull
    protected abstract File getSystemDefaultDir();

    @Nullable
    protected abstract File getUserDefaultDir();

    /**
     * For example, a system path of /srv/app gives /srv/app/v1.
     */
    @NotNull
    public File getVersionedSystemDir() {
        return new File(PlatformEnvironment.getSystemPath(this), PlatformEnvironment.FORMAT_DIR);
    }

    @Nullable
    public File getVersionedUserDir() {
        File userPath = getUserPath(this);
        if (userPath == null) {
            return null;
        }
        return new File(userPath, PlatformEnvironment.FORMAT_DIR);
    }

    /**
     * user.home takes precedence over the HOME environment variable; the result is null only if
     * neither is set.
     */
    @Nullable
    public File getUserHome() {
        String home = System.getProperty("user.home");
        if (home != null) {
            return new File(home).getAbsoluteFile();
        }

        home = System.getenv("HOME");
        if (home != null) {
            return new File(home).getAbsoluteFile();
        }

        return null;
    }

    @Nullable
    public String getUserName() {
        return System.getProperty("user.name", null);
    }

    /**
     * Hidden directory named "." plus the program name under the user home; null when there is no
     * home.
     */
    @Nullable
    protected File getHomeConfigDir() {
        File path = getUserHome();
        if (path != null) {
            return new File(path, "." + ProductVersion.getInstance().getProgramName());
        }
        return null;
    }

    /**
     * The config file sits directly in the system path, not in the FORMAT_DIR subdirectory.
     */
    @NotNull
    public File getSystemConfigFile() {
        return new File(getSystemPath(this), ProductVersion.getInstance().getRegistrationKeyName());
    }

    @Nullable
    public File getUserConfigFile() {
        File userPath = getUserPath(this);
        if (userPath == null) {
            return null;
        }
        return new File(userPath, ProductVersion.getInstance().getRegistrationKeyName());
    }

    @NotNull
    public RegistryUrl getSystemLocation() {
        return toLocation(getVersionedSystemDir());
    }

    @Nullable
    public RegistryUrl getUserLocation() {
        return toLocation(getVersionedUserDir());
    }

    /**
     * A null directory gives null, which is why getUserLocation may return null. The canonical
     * path resolves symbolic links and "..", and when that fails with IOException the absolute
     * path is used instead.
     */
    private RegistryUrl toLocation(File formatDir) {
        if (formatDir == null) {
            return null;
        }

        String formatDirPath;
        try {
            formatDirPath = formatDir.getCanonicalPath();
        } catch (IOException e) {
            formatDirPath = formatDir.getAbsolutePath();
        }
        return new RegistryUrl(RegistryUrl.fileScheme, formatDirPath);
    }

    @NotNull
    public LicenseStore createRepositoryRoot(@NotNull RegistryUrl location) throws TranslatorException {
        return LicenseStore.create(this, location);
    }

    /**
     * Passes null for stdin, env and working directory.
     */
    public static String runCommand(@NotNull File file, @NotNull List args, @NotNull String charsetName) {
        return runCommandForOutput(file, args, null, charsetName, null, null);
    }

    /**
     * Stdin is encoded with charsetName, and an unknown charset falls back to the platform
     * default. Returns null on a non-zero exit code, empty output, a CoreException, or an output
     * charset that can't be decoded. Callers can't tell these cases apart.
     */
    @Nullable
    public static String runCommandForOutput(@NotNull File file, @NotNull List args, @Nullable String stdin, @NotNull String charsetName, @Nullable Map env, @Nullable File workingDir) {
        List commandLine = buildCommandLine(file, args);

        ByteArrayInputStream in = null;
        if (stdin != null) {
            byte[] text;
            try {
                text = stdin.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                text = stdin.getBytes();
            }
            in = new ByteArrayInputStream(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            int exitCode;

            exitCode = CommandRunner.execute(commandLine, env, "", workingDir, in, out, null);

            if (exitCode != 0) {
                AppLogger.getLogger().info("'%s' exit code is not 0 (%s)", file.getAbsolutePath(), exitCode);
                return null;
            }
            byte[] result = out.toByteArray();
            if (result == null || result.length == 0) {
                AppLogger.getLogger().info("'%s' exited with 0 exit code, but no output", file.getAbsolutePath());
                return null;
            }
            return new String(result, charsetName);
        } catch (CoreException e) {
            AppLogger.getLogger().info(e);
            return null;
        } catch (UnsupportedEncodingException e) {
            AppLogger.getLogger().info(e);
            return null;
        } finally {
            SVNFileUtil.closeFile(in);
            SVNFileUtil.closeFile(out);
        }
    }

    /**
     * Starts the process without waiting for it or reading its output. Optional stdin is sent as
     * UTF-8 and then closed, and stdout and stderr are closed unread. Start failures are only
     * logged.
     */
    public static void startProcess(@NotNull File file, @NotNull List args, @Nullable String stdin) {
        List commandLine = buildCommandLine(file, args);

        ProcessBuilder pb = new ProcessBuilder(commandLine);

        try {
            Process process = pb.start();
            if (process == null) {
                return;
            }

            if (stdin != null) {
                writeToProcess(stdin, "UTF-8", process);
            }
            process.getInputStream().close();
            process.getErrorStream().close();
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        }
    }

    /**
     * Writes in 1024-byte chunks, flushing each; for example, 2500 bytes go out as 1024, 1024 and
     * 452. The stream is closed in finally, so the child sees end of input even after a write
     * error.
     */
    private static void writeToProcess(String stdin, String charsetName, Process process) {
        byte[] text;
        try {
            text = stdin.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            text = stdin.getBytes();
        }

        final int BUFFER_SIZE = 1024;
        OutputStream os = process.getOutputStream();
        try {
            int pos = 0;
            while (pos < text.length) {
                int length = Math.min(BUFFER_SIZE, text.length - pos);
                os.write(text, pos, length);
                os.flush();

                pos += length;
            }
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        } finally {
            SVNFileUtil.closeFile(os);
        }
    }

    /**
     * On Windows, .bat and .cmd files (any case) run through "cmd /C" as one string in which the
     * script and each argument are quoted, the whole is wrapped in another pair of quotes, and
     * path separators become '/'. For example, C:\h\run.bat with argument "a b" gives cmd, /C, and
     * "C:/h/run.bat "a b"" including the outer quotes. Other files run directly with their args
     * unchanged.
     */
    private static List buildCommandLine(File file, List args) {
        final boolean runThroughCmd;
        String lowerCaseName = file.getName().toLowerCase();
        runThroughCmd = (lowerCaseName.endsWith(".bat") || lowerCaseName.endsWith(".cmd")) && SVNFileUtil.isWindows;

        List commandLine = new ArrayList();
        if (runThroughCmd) {
            commandLine.add("cmd");
            commandLine.add("/C");

            StringBuilder buffer = new StringBuilder();
            buffer.append("\"");
            buffer.append(file.getAbsolutePath().replace(File.separatorChar, '/'));
            for (String arg : (List<String>)args) {
                buffer.append(" \"");
                buffer.append(arg.replace(File.separatorChar, '/'));
                buffer.append("\"");
            }
            buffer.append("\"");
            commandLine.add(buffer.toString());
        } else {
            commandLine.add(file.getAbsolutePath());
            commandLine.addAll(args);
        }
        return commandLine;
    }

    /**
     * Runs the class in a child JVM with stderr merged into stdout, and lets a pump thread collect
     * output for a fixed 3 seconds. It then closes the pump's input and destroys the process
     * whether or not it finished. The result is only what arrived in that window. Any Throwable
     * during the start or the wait is logged, and the captured bytes are still returned; only a
     * null Process returns null.
     */
    @Nullable
    public String runJavaClass(File workingDir, List jvmOptions, Class mainClass, List args, String libraryCp) {
        List command = new ArrayList();
        command.add(getJavaCommand());
        for (String jvmOption : (List<String>) jvmOptions) {
            command.add(jvmOption);
        }

        command.add("-cp");
        command.add(libraryCp);
        command.add(mainClass.getName());

        for (String arg : (List<String>) args) {
            command.add(arg);
        }

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDir);
        pb.redirectErrorStream(true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Process exported = null;
        StreamPump pump = null;
        try {
            exported = pb.start();
            if (exported == null) {
                return null;
            }

            pump = new StreamPump(exported.getInputStream(), baos);
            new Thread(pump).start();

            Thread.sleep(3 * 1000);
        } catch (Throwable e) {
            AppLogger.getLogger().info(e);
        } finally {
            if (pump != null) {
                pump.closeInput();
            }

            try {
                baos.close();
            } catch (IOException e) {
                AppLogger.getLogger().info(e);
            }

            if (exported != null) {
                try {
                    exported.destroy();
                } catch (Throwable e) {
                    AppLogger.getLogger().info(e);
                }
            }
        }

        return FileUtils.bytesToString(baos.toByteArray());
    }

    /**
     * Starts the JVM without waiting for it. True means only that the process started, not that
     * the main class ran. The child's stdout and stderr are discarded, so that what the child
     * JVM prints before its main class runs (warnings on its options) can't end it.
     */
    public boolean startJavaClass(File workingDir, List jvmOptions, Class mainClass, List args, String libraryCp) {
        List command = new ArrayList();
        command.add(getJavaCommand());
        for (String jvmOption : (List<String>) jvmOptions) {
            command.add(jvmOption);
        }

        command.add("-cp");
        command.add(libraryCp);
        command.add(mainClass.getName());

        for (String arg : (List<String>) args) {
            command.add(arg);
        }

        AppLogger.getLogger().info("command line: " + command);

        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(workingDir);
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

        try {
            Process exported = pb.start();
            if (exported == null) {
                return false;
            }

            exported.getInputStream().close();
            exported.getErrorStream().close();
            return true;
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
            return false;
        }
    }

    /**
     * Non-positive pids are rejected here, so killProcess and checkRunning only ever receive pid >
     * 0.
     */
    public final boolean kill(int pid) {
        if (pid <= 0) {
            return false;
        }

        return killProcess(pid);
    }

    protected abstract boolean killProcess(int pid);

    /**
     * Same guard as kill: a pid <= 0, including the -1 from getPid's failure case, reports not
     * running without calling checkRunning.
     */
    public final boolean isRunning(int pid) {
        if (pid <= 0) {
            return false;
        }

        return checkRunning(pid);
    }

    protected abstract boolean checkRunning(int pid);

    /**
     * This JVM's java.class.path, which getClassPathModel parses.
     */
    @NotNull
    public String getClassPath() {
        return System.getProperty("java.class.path");
    }

    @NotNull
    public ClassPath getClassPathModel() {
        return ClassPath.parse(getClassPath());
    }

    /**
     * Parses the part of the runtime MXBean name before the first '@': "4321@host" gives 4321.
     * Returns -1 when there is no '@', when '@' is the first character, or when the prefix is not
     * an integer.
     */
    public int getPid() {
        String vmName = ManagementFactory.getRuntimeMXBean().getName();
        if (vmName == null || vmName.indexOf('@') <= 0) {
            return -1;
        }

        String pid = vmName.substring(0, vmName.indexOf('@'));
        try {
            return Integer.parseInt(pid);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public abstract void setExecutable(boolean recursive, File... paths);

    public abstract void setWritable(boolean recursive, File... paths);

    public abstract void clearPermissions(File... paths);

    /**
     * Builds <java.home>/bin/<name> with the platform separator, so child JVMs use the same
     * runtime as this one; for example, "/opt/jre/bin/java" when the subclass returns "java".
     */
    protected String getJavaCommand()
    {
        StringBuffer cmd = new StringBuffer();
        cmd.append(System.getProperty("java.home"));
        cmd.append(File.separatorChar);
        cmd.append("bin");
        cmd.append(File.separatorChar);
        cmd.append(getJavaExecutableName());

        return cmd.toString();
    }

    protected abstract String getJavaExecutableName();

}
