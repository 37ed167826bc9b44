/*
 * Creates loggers under the "svnmirror" name prefix and attaches logback file appenders to them.
 * The constructor attaches a file under the host's home directory to the "svnmirror" logger.
 * getLogger(SgTask) attaches a file in the repository's own directory to a repository task's
 * logger, once per logger. Every appender made is kept in a list so shutdown can detach and stop
 * it. When slf4j is not bound to logback, no appender is added or level set, and plain slf4j
 * loggers are returned.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;

/**
 * Loggers of the add-on. Every logger is a child of "svnmirror", whose level {@link #setLevel}
 * sets and which writes to log/svnmirror.log in the host's home directory; the tasks of a
 * repository also write to subgit/logs/svnmirror.log in that repository.
 */
public class SgLoggerFactory {

    /**
     * Prefix of every logger name made here; logback treats "svnmirror.x" as a child of
     * "svnmirror", so setLevel and the home-directory file reach those loggers too.
     */
    private static final String ROOT = "svnmirror";
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{0} - %msg%n";

    private final ApplicationPropertiesService applicationPropertiesService;
    private final RepositoryService repositoryService;
    /**
     * Holds each appender created by addFileAppender until shutdown; only touched while holding
     * this instance's lock.
     */
    private final List<FileAppender<ILoggingEvent>> appenders = new ArrayList<FileAppender<ILoggingEvent>>();

    public SgLoggerFactory(ApplicationPropertiesService applicationPropertiesService, RepositoryService repositoryService) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.repositoryService = repositoryService;
        ch.qos.logback.classic.Logger root = getLogbackLogger(ROOT);
        // With no logback binding or no home directory, nothing is attached at construction.
        if (root != null && applicationPropertiesService.getHomeDir() != null) {
            addFileAppender(root, new File(applicationPropertiesService.getHomeDir(), "log/svnmirror.log"));
        }
    }

    @NotNull
    public Logger getLogger(@NotNull String name) {
        return LoggerFactory.getLogger(ROOT + "." + name);
    }

    /**
     * Logger of one task; a repository task's logger also writes to the repository's own log.
     */
    @NotNull
    public synchronized Logger getLogger(@NotNull SgTask task) {
        // The cast requires the task's scope to be an SgMirrorScope; any other scope type throws
        // ClassCastException. A scope id of 42 gives the logger "svnmirror.task.42".
        SgMirrorScope scope = (SgMirrorScope) task.getScope();
        String name = ROOT + ".task." + scope.getId();
        ch.qos.logback.classic.Logger logger = getLogbackLogger(name);
        if (logger == null) {
            return LoggerFactory.getLogger(name);
        }
        // Attaches only while the logger has no appender of its own, so only the first call per
        // task logger adds the repository file. Because the method is synchronized, two concurrent
        // first calls cannot both attach. If the repository is not found, nothing is attached and
        // the next call tries again.
        if (scope.isRepository() && !logger.iteratorForAppenders().hasNext()) {
            Repository repository = repositoryService.getById(scope.getRepositoryId());
            if (repository != null) {
                File repositoryDir = applicationPropertiesService.getRepositoryDir(repository);
                addFileAppender(logger, new File(repositoryDir, "subgit/logs/svnmirror.log"));
            }
        }
        return logger;
    }

    /**
     * Sets the level of every logger of the add-on.
     */
    public void setLevel(@NotNull Level level) {
        ch.qos.logback.classic.Logger root = getLogbackLogger(ROOT);
        if (root != null) {
            root.setLevel(level);
        }
    }

    /**
     * Closes the log files.
     */
    public synchronized void shutdown() {
        for (FileAppender<ILoggingEvent> appender : appenders) {
            // Each appender is named after the logger it was attached to, so this lookup finds
            // that logger again. Appenders exist only when logback was bound, so the lookup does
            // not return null here.
            getLogbackLogger(appender.getName()).detachAppender(appender);
            appender.stop();
        }
        // After clearing, task loggers have no appenders again, so a later getLogger(task) would
        // attach a new repository file.
        appenders.clear();
    }

    /**
     * Logback components need their context set and start() called before use; the encoder is
     * started before the appender that uses it, and the appender before it is added to the logger.
     */
    private synchronized void addFileAppender(@NotNull ch.qos.logback.classic.Logger logger, @NotNull File file) {
        LoggerContext context = logger.getLoggerContext();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();

        FileAppender<ILoggingEvent> appender = new FileAppender<ILoggingEvent>();
        appender.setContext(context);
        // Naming the appender after its logger is what lets shutdown find the logger to detach
        // from.
        appender.setName(logger.getName());
        appender.setFile(file.getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();
        logger.addAppender(appender);
        appenders.add(appender);
    }

    /**
     * Null when logging is not backed by logback.
     */
    private static ch.qos.logback.classic.Logger getLogbackLogger(@NotNull String name) {
        // slf4j hands back logback's logger class only when logback is the binding; the null
        // result tells callers to skip appender and level work.
        Logger logger = LoggerFactory.getLogger(name);
        return logger instanceof ch.qos.logback.classic.Logger ? (ch.qos.logback.classic.Logger) logger : null;
    }
}
