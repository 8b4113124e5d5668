/*
 * Pins down which failures OpenAIErrorClassifier.isRetryable treats as transient. Retried: a
 * socket timeout, an IOException reading "Connection reset by peer" (the lowercase "connection
 * reset" is not), and HTTP 429 and 503. Not retried: HTTP 400, other or absent IOException
 * messages, and a timeout wrapped as a cause.
 */
package com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import static org.assertj.core.api.Assertions.assertThat;

class OpenAIErrorClassifierTest {

    @Test
    void retriesTimeoutsConnectionDropsAndTransientStatuses() {
        assertThat(OpenAIErrorClassifier.isRetryable(new SocketTimeoutException())).isTrue();
        assertThat(OpenAIErrorClassifier.isRetryable(new IOException("Connection reset by peer"))).isTrue();
        assertThat(OpenAIErrorClassifier.isRetryable(response(429))).isTrue();
        assertThat(OpenAIErrorClassifier.isRetryable(response(503))).isTrue();
    }

    @Test
    void failsAtOnceOnClientErrorsOtherIoErrorsAndWrappedTimeouts() {
        assertThat(OpenAIErrorClassifier.isRetryable(response(400))).isFalse();
        assertThat(OpenAIErrorClassifier.isRetryable(new IOException("connection reset"))).isFalse();
        assertThat(OpenAIErrorClassifier.isRetryable(new IOException((String) null))).isFalse();
        assertThat(OpenAIErrorClassifier.isRetryable(new RuntimeException(new SocketTimeoutException()))).isFalse();
    }

    private static WebClientResponseException response(int status) {
        // HttpStatus.valueOf supplies the standard reason phrase, e.g. "Too Many Requests" for
        // 429.
        return WebClientResponseException.create(status, HttpStatus.valueOf(status).getReasonPhrase(), null, null, null);
    }
}
