package com.garravan.irt.common.progress;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Receives the progress lines of a long running process, which the user follows while it runs.
 */
public interface ProgressLogger {

    /**
     * FastDateFormat is thread-safe, so this one instance serves all threads.
     */
    FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss Z");

    /**
     * Returns a logger so calls can be chained.
     */
    ProgressLogger logProgress(String progressLog);

    /**
     * Publishes the state collected so far to whoever follows the process.
     */
    void syncResult();
}
