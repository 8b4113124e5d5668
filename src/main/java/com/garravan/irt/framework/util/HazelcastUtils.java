package com.garravan.irt.framework.util;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.concurrent.TimeUnit;

import com.hazelcast.map.IMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Runs code under the cluster-wide lock of one key of a Hazelcast map, so that a read-modify-write
 * of the entry cannot interleave with another member's.
 */
@Slf4j
public final class HazelcastUtils {

    private HazelcastUtils() {
    }

    /**
     * The lock wait is bounded; on timeout or interruption an {@link ApplicationException} with
     * the given message is thrown and the callback does not run.
     */
    public static <V> void processSynchronizedCallbackWithHazelcastMap(
        IMap<String, V> map,
        String key,
        CallbackWithTheMapArgument<V> callback,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutMessage,
        String interruptedMessage
    ) {
        // tryLock has already logged the reason; here the two failures are told apart by message.
        Boolean locked = tryLock(map, key, timeout, timeUnit, lockTimeoutMessage, interruptedMessage);
        // Null means interrupted; it is checked first because unboxing null in !locked would
        // throw.
        if (locked == null) {
            throw new ApplicationException(interruptedMessage);
        }
        if (!locked) {
            throw new ApplicationException(lockTimeoutMessage);
        }
        try {
            // The value is read only once the lock is held; the map is passed so the callback can
            // write back under the same lock.
            callback.process(map.get(key), map);
        } finally {
            // Unlocking in finally keeps an exception in the callback from leaving the key locked
            // cluster-wide.
            map.unlock(key);
        }
    }

    /**
     * Takes the key's lock once more and frees it only when the surrounding transaction completes,
     * so that what the caller wrote under the lock is committed before another caller reads it.
     */
    public static void keepLockedUntilTransactionCompletes(IMap<String, ?> map, String key) {
        // Outside a transaction with active synchronization nothing is locked and the call does
        // nothing.
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // Hazelcast map locks are reentrant, so this adds a hold that outlives the caller's
            // own unlock.
            map.lock(key);
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    // Runs on commit and rollback alike, releasing the extra hold in both cases.
                    map.unlock(key);
                }
            });
        }
    }

    /**
     * Like the callback variant, but returns the function's result; when the lock cannot be had,
     * the message is logged and {@code resultIfNotLocked} is returned instead.
     */
    public static <V> Object processSynchronizedFunctionWithHazelcastMap(
        IMap<String, V> map,
        String key,
        FunctionWithTheMapArgument<V> function,
        long timeout,
        TimeUnit timeUnit,
        String lockTimeoutMessage,
        String interruptedMessage,
        Object resultIfNotLocked
    ) {
        Boolean locked = tryLock(map, key, timeout, timeUnit, lockTimeoutMessage, interruptedMessage);
        // Timeout and interruption both yield the fallback; after an interruption the thread's
        // interrupt flag stays set.
        if (!Boolean.TRUE.equals(locked)) {
            return resultIfNotLocked;
        }
        try {
            return function.apply(map.get(key), map);
        } finally {
            map.unlock(key);
        }
    }

    /**
     * True when locked, false on timeout, null when interrupted.
     */
    private static <V> Boolean tryLock(IMap<String, V> map, String key, long timeout, TimeUnit timeUnit,
                                       String lockTimeoutMessage, String interruptedMessage) {
        try {
            // Blocks for at most the given timeout.
            boolean locked = map.tryLock(key, timeout, timeUnit);
            if (!locked) {
                log.error(lockTimeoutMessage);
            }
            return locked;
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            log.error(interruptedMessage, ex);
            return null;
        }
    }

    @FunctionalInterface
    public interface CallbackWithTheMapArgument<V> {

        /**
         * currentValue is null when the key has no entry.
         */
        void process(V currentValue, IMap<String, V> synchronizedMap);
    }

    @FunctionalInterface
    public interface FunctionWithTheMapArgument<V> {

        Object apply(V currentValue, IMap<String, V> synchronizedMap);
    }
}
