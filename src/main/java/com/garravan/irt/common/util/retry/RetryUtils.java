/*
 * Repeats a task in the calling thread until its result is accepted or a time limit passes. It
 * also offers an interrupt-aware sleep, used before the first attempt and between attempts.
 */
package com.garravan.irt.common.util.retry;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;

public final class RetryUtils {

    private RetryUtils() {
    }

    /**
     * attempt counts from 1. elapsedTimeMillis is measured from before the initial delay.
     */
    public record RetryTaskProgress(int attempt, long elapsedTimeMillis) {
    }

    /**
     * Runs the task in the calling thread every period until isFinished accepts its result or the
     * timeout has passed; then the last result is returned.
     */
    public static <T> RetryResult<T> executeInCurrentThreadPeriodically(
        Function<RetryTaskProgress, T> task,
        Predicate<T> isFinished,
        long initialDelay,
        long period,
        long timeout,
        TimeUnit timeUnit
    ) {
        // The clock starts before the initial delay, so the delay counts against the timeout.
        long startTime = System.currentTimeMillis();
        long timeoutMillis = timeUnit.toMillis(timeout);
        sleep(initialDelay, timeUnit);
        int attempt = 0;
        while (true) {
            attempt++;
            T result = task.apply(new RetryTaskProgress(attempt, System.currentTimeMillis() - startTime));
            long timePassedMillis = System.currentTimeMillis() - startTime;
            // The timeout is checked only after an attempt, so the task runs at least once and the
            // last attempt may overrun. With no initial delay, a 10 s timeout, a 3 s period and
            // instant attempts, attempts run at about 0, 3, 6, 9 and 12 s. The last one is
            // returned even if unfinished.
            if (isFinished.test(result) || timePassedMillis >= timeoutMillis) {
                return new RetryResult<>(result, timePassedMillis);
            }
            sleep(period, timeUnit);
        }
    }

    public static void sleep(long duration, TimeUnit timeUnit) {
        // Zero or negative durations return at once without sleeping.
        if (duration <= 0) {
            return;
        }
        try {
            timeUnit.sleep(duration);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the unchecked ApplicationException ends the
            // wait, so code further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new ApplicationException("Interrupted while waiting", ex);
        }
    }
}
