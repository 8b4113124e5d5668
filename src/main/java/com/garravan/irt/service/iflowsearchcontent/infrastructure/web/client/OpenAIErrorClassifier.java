/*
 * Decides whether a failed API call is worth retrying, serving both as the Reactor retry filter in
 * embed and as the retryable flag on ApplicationException in the batch methods. Request-side
 * errors, several timeout types, a few connection-drop IOException messages and a fixed set of
 * HTTP statuses count as retryable, and everything else does not. Each decision is logged, at warn
 * level for retryable cases and at error level otherwise.
 */
package com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client;

import io.netty.handler.timeout.TimeoutException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.http.HttpTimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

@Slf4j
public class OpenAIErrorClassifier {

    /**
     * The checks run in order and the first match wins. Only the throwable itself is inspected,
     * never its causes, so a timeout wrapped in another exception falls through to the unknown
     * branch.
     */
    public static boolean isRetryable(Throwable exception) {
        if (exception instanceof WebClientRequestException) {
            log.warn("#retryable WebClientRequestException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof SocketTimeoutException) {
            log.warn("#retryable SocketTimeoutException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof HttpTimeoutException) {
            log.warn("#retryable HttpTimeoutException message={}", exception.getMessage());
            return true;
        }
        if (exception instanceof TimeoutException) {
            log.warn("#retryable NettyTimeoutException message={}", exception.getMessage());
            return true;
        }
        // SocketTimeoutException and HttpTimeoutException are IOExceptions but were already
        // accepted above. Other IOExceptions need one of these case-sensitive substrings, and a
        // null message is never retryable.
        if (exception instanceof IOException ioException) {
            String exceptionMessage = ioException.getMessage();
            if (exceptionMessage != null
                    && (exceptionMessage.contains("Connection reset")
                    || exceptionMessage.contains("Broken pipe")
                    || exceptionMessage.contains("Connection aborted")
                    || exceptionMessage.contains("Premature close"))) {
                log.warn("#retryable IOException message={}", exceptionMessage);
                return true;
            }
            log.error("#nonRetryableIOException message={}", exceptionMessage);
            return false;
        }
        if (exception instanceof WebClientResponseException responseException) {
            int statusCodeValue = responseException.getStatusCode().value();
            // For example, 429 and 503 return true, while 400, 401, 404 and 501 hit the default
            // and return false.
            boolean retryableStatus = switch (statusCodeValue) {
                // Retryable status codes
                case 408, 409, 425, 429, 500, 502, 503, 504, 520, 521, 522 -> true;
                default -> false;
            };
            if (retryableStatus) {
                log.warn("retryableResponseStatus status={} message={}", statusCodeValue, responseException.getMessage());
                return true;
            }
            log.error("#nonRetryableResponseStatus status={} message={}", statusCodeValue, responseException.getMessage());
            return false;
        }
        // Anything unmatched, such as a NullPointerException from a response missing "id", is
        // treated as permanent.
        log.error("#nonRetryableUnknownException class={} message={}", exception.getClass().getName(), exception.getMessage());
        return false;
    }
}
