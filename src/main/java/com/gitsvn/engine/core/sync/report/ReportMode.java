package com.gitsvn.engine.core.sync.report;

/**
 * How an editor reports the commits it writes: DEFAULT logs each one, QUIET logs nothing.
 */
public enum ReportMode {
    DEFAULT,
    QUIET
}
