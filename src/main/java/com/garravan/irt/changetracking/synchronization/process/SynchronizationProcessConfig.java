package com.garravan.irt.changetracking.synchronization.process;

import com.hazelcast.core.HazelcastInstance;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Beans the synchronization routes name: the pools their splits run on (object types of one run
 * on the first, the objects of one type on the second) and the cluster-wide record of scheduled
 * runs already started.
 */
@Configuration
public class SynchronizationProcessConfig {

    /**
     * Four threads unless the property sets another size; the pool is shut down with the context.
     */
    @Bean(name = "cttSyncObjectTypesPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectTypesPool(@Value("${irt.ctt.sync-object-types-pool-size:4}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize);
    }

    /**
     * Eight threads by default.
     */
    @Bean(name = "cttSyncObjectsPool", destroyMethod = "shutdown")
    public ExecutorService cttSyncObjectsPool(@Value("${irt.ctt.sync-objects-pool-size:8}") int poolSize) {
        return Executors.newFixedThreadPool(poolSize);
    }

    /**
     * The Hazelcast map of this name is shared by all cluster nodes, so a scheduled run started on
     * one node counts as started on all.
     */
    @Bean(name = "cttSynchronizationIdempotentRepository")
    public HazelcastIdempotentRepository cttSynchronizationIdempotentRepository(HazelcastInstance hazelcastInstance) {
        return new HazelcastIdempotentRepository(hazelcastInstance, "cttSynchronizationIdempotentRepository");
    }
}
