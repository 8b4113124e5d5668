package com.garravan.irt.service.iflowsearchcontent.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The pool that @Async("ioAsyncExecutor") names: iFlow search content is generated on it after a
 * synchronization commits.
 */
@Configuration
public class IflowSearchContentConfig {

    /**
     * When the context closes, shutdown stops new submissions, but tasks that were already
     * submitted still run to completion.
     */
    @Bean(name = "ioAsyncExecutor", destroyMethod = "shutdown")
    public ExecutorService ioAsyncExecutor(@Value("${irt.io-async-pool-size:4}") int poolSize) {
        // The pool has a fixed number of threads and an unbounded queue, so extra tasks wait
        // instead of being rejected. The default is 4 threads.
        return Executors.newFixedThreadPool(poolSize);
    }
}
