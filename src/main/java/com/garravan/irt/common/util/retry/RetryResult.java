package com.garravan.irt.common.util.retry;

/**
 * Last result of a periodically repeated task and the time spent until it was taken.
 */
public record RetryResult<T>(T result, long timePassedMillis) {
}
