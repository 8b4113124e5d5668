package com.garravan.irt.testing.polling;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the polling routes name: the pool the integration objects of one agent are polled on, the
 * pool CPI trace payloads are downloaded on, and the cluster-wide record of scheduled pollings
 * already started.
 */
@Configuration
public class WsPollingConfig {

    /**
     * Fixed pool of 4 threads unless irt.testing.polling-requests-pool-size is set. A size below 1
     * fails bean creation. On close, shutdown lets queued tasks finish and refuses new ones.
     */
    @Bean(name = "pollingRequestsPool", destroyMethod = "shutdown")
    public ExecutorService pollingRequestsPool(@Value("${irt.testing.polling-requests-pool-size:4}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize);
    }

    /**
     * Same rules as above, with a default of 8 threads.
     */
    @Bean(name = "cpiTracePayloadsDownloadingPool", destroyMethod = "shutdown")
    public ExecutorService cpiTracePayloadsDownloadingPool(@Value("${irt.testing.cpi-trace-payloads-downloading-pool-size:8}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize);
    }

    @Bean(name = "wsPollingIdempotentRepository")
    public HazelcastIdempotentRepository wsPollingIdempotentRepository(HazelcastInstance hazelcastInstance) {
        // The name is also the Hazelcast map name, so all cluster members share the stored keys.
        return new HazelcastIdempotentRepository(hazelcastInstance, "wsPollingIdempotentRepository");
    }
}
