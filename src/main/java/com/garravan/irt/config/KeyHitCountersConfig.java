/*
 * Provides a KeyHitCounter bean whose counts are kept in a Hazelcast map rather than in a local
 * field.
 */
package com.garravan.irt.config;

import com.garravan.irt.framework.util.KeyHitCounter;

import com.hazelcast.core.HazelcastInstance;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class KeyHitCountersConfig {

    @Bean
    public KeyHitCounter testMessageSendingCounter(HazelcastInstance hazelcastInstance) {
        // Hazelcast returns the same distributed map for the same name, so every member using this
        // name shares the counts.
        return new KeyHitCounter(hazelcastInstance.getMap("testMessageSendingCounter"));
    }
}
