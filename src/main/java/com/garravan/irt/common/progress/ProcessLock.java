package com.garravan.irt.common.progress;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps runs of the same process key (organization, agent, kind of work) from overlapping in
 * this instance. unlock must be called by the thread that locked, in a finally block.
 */
public final class ProcessLock {

    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private ProcessLock() {
    }

    public static void lock(String key) {
        // computeIfAbsent gives concurrent callers for a new key the same lock. The lock is
        // reentrant, so each lock by a thread needs its own unlock.
        LOCKS.computeIfAbsent(key, k -> new ReentrantLock()).lock();
    }

    public static void unlock(String key) {
        ReentrantLock lock = LOCKS.get(key);
        // A call from a thread not holding the lock is ignored instead of throwing
        // IllegalMonitorStateException.
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
