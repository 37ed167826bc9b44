// Stand-in for the host API's JobConfig: what a scheduled job runs, how and when.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's JobConfig, this stub does not override equals or hashCode, so two configs
 * with the same key, mode, schedule and parameters are still unequal.
 */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final RunMode runMode;
    private final Schedule schedule;
    private final Map<String, Serializable> parameters;

    private JobConfig(JobRunnerKey jobRunnerKey, RunMode runMode, Schedule schedule, Map<String, Serializable> parameters) {
        this.jobRunnerKey = jobRunnerKey;
        this.runMode = runMode;
        this.schedule = schedule;
        this.parameters = parameters;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, RunMode.RUN_ONCE_PER_CLUSTER, Schedule.forInterval(0, null), Collections.<String, Serializable>emptyMap());
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, schedule, parameters);
    }

    /** Keeps a copy of the parameters; each value must be serializable. */
    public JobConfig withParameters(Map<String, ?> parameters) {
        Map<String, Serializable> copy = new HashMap<String, Serializable>();
        for (Map.Entry<String, ?> entry : parameters.entrySet()) {
            copy.put(entry.getKey(), (Serializable) entry.getValue());
        }
        return new JobConfig(jobRunnerKey, runMode, schedule, Collections.unmodifiableMap(copy));
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }
}
