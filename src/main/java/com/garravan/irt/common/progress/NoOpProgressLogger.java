package com.garravan.irt.common.progress;

import lombok.extern.slf4j.Slf4j;

/**
 * For work that runs outside a user-visible process: progress goes to the debug log only.
 */
@Slf4j
public class NoOpProgressLogger implements ProgressLogger {

    /**
     * Returns itself for chaining like other loggers. Lines get no timestamp here.
     */
    @Override
    public ProgressLogger logProgress(String progressLog) {
        log.debug(progressLog);
        return this;
    }

    @Override
    public void syncResult() {
        log.trace("No process follows this progress, nothing to publish");
    }
}
