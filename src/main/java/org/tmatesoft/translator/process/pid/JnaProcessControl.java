/*
 * Controls Unix processes through libc calls made with JNA, falling back to the command-based
 * UnixProcessControl when a native call is unavailable or fails. The library is loaded once per
 * class, on FreeBSD, Linux, OpenBSD and macOS only. Elsewhere, or if loading throws, libc stays
 * null and every native helper returns -1, so each operation goes to the fallback.
 */
package org.tmatesoft.translator.process.pid;

import com.sun.jna.Native;
import com.sun.jna.Platform;

import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.OsType;

public class JnaProcessControl extends UnixProcessControl {

	public static CLibrary libc;
	
	static {
		try {
			if (Platform.isFreeBSD() || Platform.isLinux() || Platform.isOpenBSD() || Platform.isMac()) {
				libc = (CLibrary) Native.loadLibrary("c", CLibrary.class);
			}
		} catch (Throwable e) {
			// Any load failure, including linkage errors, is absorbed here so the class can still
			// be used through the fallback.
			libc = null;
		}
	}
	
	/**
	 * A plain parent-class instance that runs shell commands; it is used whenever a native call
	 * returns nonzero.
	 */
	private final UnixProcessControl fallback;
	
	public JnaProcessControl(OsType type) {
		super(type);
		fallback = new UnixProcessControl(type);
	}

	@Override
	protected boolean killProcess(int pid) {
		if (pid <= 0) return false;
		// Signal 9 is SIGKILL; kill returns 0 on success.
		if (sendSignal(pid, 9) == 0) {
			AppLogger.getLogger().info("Platform JNA: process %s killed.", pid);
			return true;
		} else {
			AppLogger.getLogger().info("Platform JNA: process was not %s killed.", pid);
			return fallback.killProcess(pid);
		}
	}
	
	@Override
	protected boolean checkRunning(int pid) {
		if (pid <= 0) return false;
		// Signal 0 delivers nothing and only tests whether the process exists and can be
		// signalled.
		if (sendSignal(pid, 0) == 0) {
			AppLogger.getLogger().info("Platform JNA: process %s is running.", pid);
			return true;
		} else {
			AppLogger.getLogger().info("Platform JNA: process %s is not running.", pid);
			return fallback.checkRunning(pid);
		}
	}
	
	@Override
	public int getPid() {
		int pid = readNativePid();
		if (pid > 0) {
			AppLogger.getLogger().info("Platform JNA: current process pid is %s.", pid);
			return pid;
		} else {
			return fallback.getPid();
		}
	}
	
	//
	// JNA
	//
	
	private int sendSignal(int pid, int signal) {
		if (libc != null) {
			try {
				return libc.kill(pid, signal);
			} catch (Throwable e) {
				AppLogger.getLogger().info(e);
				return -1;
			}
		}
		return -1;
	}
	
	private int readNativePid() {
		if (libc != null) {
			try {
				return libc.getpid();
			} catch (Throwable e) {
				AppLogger.getLogger().info(e);
				return -1;
			}
		}
		return -1;
	}
	
}
