/*
 * A background daemon thread that loops forever, marking itself busy while it polls and idle while
 * it sleeps. Each round re-reads the daemon configuration from the config file and fetches each
 * listed repository whose location home does not exist. It then sleeps for the fetch interval
 * minus the round's duration, so rounds start about one interval apart. isIdle lets other threads
 * see whether a round is in progress.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon2.DaemonConfig;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync.NoOpSyncListener;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.util.TranslatorException;

public class PollingScheduler extends Thread {
	
	private static final long DEFAULT_IDLE_MS = 60 * 1000;

	
	private final File configFile;

	private final AtomicBoolean idle;
	private final Daemon manager;

	public PollingScheduler(Daemon manager, File configFile) {
		setDaemon(true);

		idle = new AtomicBoolean(true);
		this.manager = manager;
		this.configFile = configFile;
	}
	
	public boolean isIdle() {
			synchronized (idle) {
				return idle.get();
			}
	}
	
	protected void setIdle(boolean state) {
		idle.set(state);
	}
	
	protected File getConfigFile() {
		return configFile;
	}
	
	@Override
	public void run() {
		AppLogger.getLogger().info("scheduler queue started");
		
		// The loop has no exit; an interrupt only cuts the current sleep short, and the next round
		// starts at once.
		while (true) {
			setIdle(false);

			// This stays at 60 s when pollRepositories throws, for example if the daemon home
			// cannot be opened, so a failing setup is retried once a minute.
			long idleMillis = DEFAULT_IDLE_MS;
			try {
				// poll repositories
				idleMillis = pollRepositories();
			} catch (TranslatorException e) {
				AppLogger.getLogger().info(e, "error polling repositories");
			} finally {
				setIdle(true);
				AppLogger.getLogger().info("about to be idle for %s", idleMillis + "ms.");
				try {
					Thread.sleep(idleMillis);
				} catch (InterruptedException e) {
					AppLogger.getLogger().info(e);
				}
			}
		}

	}
	
	private long pollRepositories() throws TranslatorException {
		long start = System.currentTimeMillis();

		DaemonHome home = DaemonHome.open(getConfigFile());
		DaemonConfig config = new DaemonConfig(home.getConfigFile());
		long delay = config.getFetchInterval();

		// Because the list is re-read each round, edits take effect on the next poll; a
		// TranslatorException from one repository is logged and the others are still polled.
		for (File repository : (List<File>) config.getRepositories()) {
			AppLogger.getLogger().info("polling: %s", repository);

			try {
				BaseTranslator translator = RepositoryLocator.find(repository);
				LaunchConfiguration config2 = translator.openRepository(manager.getServerConfig()).loadRepositoryInfo();
				
				// Only for idle repos
				if (!config2.getLocation().getHome().exists()) {
					AppLogger.getLogger().info("repository at '%s' is idle, will poll", repository);
					DaemonClient client2 = new DaemonClient(config2.getLocation(), translator.getRootDir(), manager.getServerConfig(), CancellationCheck.NONE, "fetch command");
					client2.fetch(new NoOpSyncListener() {
						@Override
						public void onTranslation(@NotNull CommitTranslation translation) {
							AppLogger.getLogger().info("translated: r%s => %s", translation.getRevision(), translation.getCommit());
						}
					});
				} else {
					AppLogger.getLogger().info("repository at '%s' is not idle, skipping poll task", repository);
				}
				
			} catch (TranslatorException e) {
				AppLogger.getLogger().info(e, "error while polling repository at '%s'", repository);
			}
		}
		
		long delta = System.currentTimeMillis() - start;
		// Example: with a 60000 ms interval and a 15000 ms round, the thread sleeps 45000 ms; a
		// round longer than the interval gives 0, so the next one starts immediately.
		return Math.max(0, delay - delta);
	}

}
