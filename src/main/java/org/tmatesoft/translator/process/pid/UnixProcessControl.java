/*
 * Implements the platform environment for Unix-like systems by running shell commands through
 * CommandRunner. The current pid comes from the launcher system property, then from /proc/self on
 * Linux, then from the parent implementation. Liveness is checked with "kill -0" and, if that
 * fails, by looking for the pid in the output of "ps"; killing uses "kill -9". Permission changes
 * build one chmod command over the non-null files, and command failures are logged rather than
 * thrown.
 */
package org.tmatesoft.translator.process.pid;

import com.common.util.support.CommandRunner;
import com.shared.lib.core.errors.CoreException;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class UnixProcessControl extends PlatformEnvironment {

	/**
	 * Both switches default to true; any value other than "true" (ignoring case) disables that pid
	 * source.
	 */
	private static final boolean useLauncherPid = Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty("subgit.useGetPidByJavaLauncherProperty", Boolean.TRUE.toString()));
	private static final boolean useProcFs = Boolean.TRUE.toString().equalsIgnoreCase(System.getProperty("subgit.useGetPidByProcFs", Boolean.TRUE.toString()));

	private final OsType platform;
	
	public UnixProcessControl(@NotNull OsType platform) {
		this.platform = platform;
	}
	
	@Override
	@NotNull
	public OsType getOsType() {
		return platform;
	}

	@Override
	@NotNull
	protected File getSystemDefaultDir() {
		return new File(new File("/etc"), ProductVersion.getInstance().getProgramName());
	}
	
	@Override
	protected File getUserDefaultDir() {
		return getHomeConfigDir();
	}
	
	@Override
	protected File getInstallDir(File script) {
		return script;
	}
	
	@Override
	public int getPid() {
		if (useLauncherPid) {
			int pid = readLauncherPid();
			if (pid > 0) {
				return pid;
			}
		}
		if (useProcFs) {
			int pid = readProcSelfPid();
			if (pid > 0) {
				return pid;
			}
		}
		return super.getPid();
	}

	private int readLauncherPid() {
		String line = System.getProperty("sun.java.launcher.pid");
		// A missing or empty property yields -1; a non-numeric value is logged and also yields -1.
		if (line != null && !"".equals(line)) {
			try {
				return Integer.parseInt(line);
			} catch (Throwable e) {
				AppLogger.getLogger().info(e);
			}
		}
		return -1;
	}

	private int readProcSelfPid() {
		if (getOsType() != OsType.LINUX) {
			return -1;
		}
		try {
			// On Linux /proc/self links to /proc/<pid>, so the canonical file's name is the pid:
			// "/proc/1234" gives 1234.
			File link = new File("/proc/self").getCanonicalFile();
			String namePid = link.getName();
			return Integer.parseInt(namePid);			
		} catch (Throwable e) {
			AppLogger.getLogger().info(e);
			return -1;
		}
	}
	
	@Override
	protected boolean killProcess(int pid) {
		if (pid <= 0) return false;
		
		// Stays -1 when the command cannot be run, so the method then returns false.
		int exitCode = -1;
		
		try {
			exitCode = runProcess(getUserHome(), "kill", "-9", Integer.toString(pid));
		} catch (TranslatorException e) {
			AppLogger.getLogger().info(e);
		}
		
		return exitCode == 0;
	}

	@Override
	protected boolean checkRunning(int pid) {
		if (pid <= 0) return false;
		
		int exitCode = checkAliveWithKill(pid);
		// ps is tried only when "kill -0" reports failure, for example when the process exists but
		// belongs to another user and cannot be signalled.
		if (exitCode != 0) {
			exitCode = checkAliveWithPs(pid);
		}
		
		return exitCode == 0;
	}
	
	@Override
	public void setExecutable(boolean recursive, File... files) {
		List<String> chmodCmd = new ArrayList<String>();
		chmodCmd.add("chmod");
		if (recursive) chmodCmd.add("-R");
		// Capital X adds execute only to directories and to files already executable by someone,
		// so plain data files do not become executable.
		chmodCmd.add("g+rwX");
		for (File file : files) {
			if (file != null) chmodCmd.add(file.getAbsolutePath());	
		}
		String[] command = chmodCmd.toArray(new String[chmodCmd.size()]);
		
		try {
			runProcess(getUserHome(), command);
		} catch (TranslatorException e) {
			AppLogger.getLogger().info(e);
		}
	}
	
	@Override
	public void setWritable(boolean recursive, File... files) {
		List<String> chmodCmd = new ArrayList<String>();
		chmodCmd.add("chmod");
		if (recursive) chmodCmd.add("-R");
		// Grants read and write to user, group and others, with the same capital-X rule for
		// execute.
		chmodCmd.add("ugo+rwX");
		for (File file : files) {
			if (file != null) chmodCmd.add(file.getAbsolutePath());	
		}
		String[] command = chmodCmd.toArray(new String[chmodCmd.size()]);
		
		try {
			runProcess(getUserHome(), command);
		} catch (TranslatorException e) {
			AppLogger.getLogger().info(e);
		}
	}
	
	@Override
	public void clearPermissions(File... files) {
		List<String> chmodCmd = new ArrayList<String>();
		chmodCmd.add("chmod");
		// Only adds read for everyone; existing permission bits are not removed.
		chmodCmd.add("ugo+r");
		for (File file : files) {
			if (file != null) chmodCmd.add(file.getAbsolutePath());	
		}
		String[] command = chmodCmd.toArray(new String[chmodCmd.size()]);
		
		try {
			runProcess(getUserHome(), command);
		} catch (TranslatorException e) {
			AppLogger.getLogger().info(e);
		}
	}
	
	private int checkAliveWithKill(int pid) {
		try {
			int exitCode = runProcess(getUserHome(), "kill", "-0", Integer.toString(pid));
			AppLogger.getLogger().info("'kill -0 %s' exit code = %s", pid, exitCode);
			return exitCode;
		} catch (TranslatorException e) {
			AppLogger.getLogger().info(e);
			return -1;
		}
	}
	
	/**
	 * Lombok's SneakyThrows lets a TranslatorException from runProcess escape without a throws
	 * clause.
	 */
	@SneakyThrows
	private int checkAliveWithPs(int pid) {
		PidMatchingStream out = new PidMatchingStream(pid);
		int exitCode = runProcess(getUserHome(), out, "ps", "-p", String.valueOf(pid), "-o", "pid");
		AppLogger.getLogger().info("'ps -p %s -o pid' exit code = %s\nOut: %s", pid, exitCode, out);
		// A nonzero ps exit code is passed through. With a zero exit, 0 is returned only if the
		// pid itself appears in the captured output, since that output also holds a header line;
		// otherwise 1 is returned.
		if (exitCode != 0) return exitCode;
		if (out.containsPid()) return 0;
		return 1;
	}
	
	@Override
	@NotNull
	protected String getJavaExecutableName() {
		return "java";
	}

	private int runProcess(File currentDir, String... command) throws TranslatorException {
		return runProcess(currentDir, null, command);
	}

	private int runProcess(@Nullable File currentDir, @Nullable OutputStream err, String... command) throws TranslatorException {
		try {
			// Runs the command in the given working directory, handing the optional stream to
			// CommandRunner.execute, and rewraps any CoreException as a TranslatorException.
			return CommandRunner.execute(Arrays.asList(command), null, "", currentDir, null, err, null);
		} catch (CoreException e) {
			throw TranslatorException.wrap(e);
		}
	}
	
}
