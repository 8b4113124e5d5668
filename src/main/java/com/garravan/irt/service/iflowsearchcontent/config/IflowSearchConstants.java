/*
 * Holds fixed settings for the embedding service: HTTP timeouts, the embedding model name used in
 * batch requests, connection pool limits, the retry attempt count with its backoff bounds, and the
 * route descriptor for the embedding scheduler. The Lombok private constructor blocks
 * instantiation.
 */
package com.garravan.irt.service.iflowsearchcontent.config;

import java.time.Duration;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class IflowSearchConstants {

    public static final int CONNECT_TIMEOUT = 20;
    public static final int READ_TIMEOUT = 90;
    public static final int WRITE_TIMEOUT = 20;
    public static final int REQUEST_TIMEOUT = 90;
    public static final String EMBEDDING_MODEL = "text-embedding-3-large";
    public static final int OPENAI_MAX_CONNECTIONS = 100;
    public static final int OPENAI_MAX_IDLE_TIME_SECONDS = 30;
    public static final int OPENAI_PENDING_ACQUIRE_TIMEOUT_SECONDS = 5;
    public static final String OPENAI_CONNECTION_POOL_NAME = "openai-connection-pool";
    public static final int MAX_ATTEMPTS = 3;

    public static final class CoreRoutes {

        /**
         * Pairs the scheduler's source channel and route id with an order value of 200.
         */
        public static final IflowEmbeddingRoute EMBEDDING_ROUTE = new IflowEmbeddingRoute(
            "direct:iflowEmbeddingScheduler",
            "iflowEmbeddingSchedulerRoute",
            200
        );
    }

    public record IflowEmbeddingRoute(
        String sourceChannel,
        String routeId,
        int order
    ) {}

    /**
     * Retry backoff starts at 300 ms and is capped at 2 s.
     */
    public static final Duration INITIAL_BACKOFF_DURATION = Duration.ofMillis(300);
    public static final Duration MAX_BACKOFF_DURATION = Duration.ofSeconds(2);
}
