/*
 * Wraps each change to a synchronization result in a lock, read, modify and write cycle on its
 * Hazelcast key. It also records on the same result how long the lock was awaited and held.
 * processSynchronizationResult is the general form. addWarningToSynchronizationResult passes one
 * callback to it, and the joiner passes another.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Every change of a shared synchronization result goes through here: the entry of
 * "cttAgentSynchronizationResults" is locked, changed by the callback and written back, because a
 * value read from an IMap is a copy.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessManager {

    /**
     * Also read by TrackedObjectsSynchronizationProcessJoiner, so both classes work on the same
     * entries.
     */
    public static final String SYNCHRONIZATION_RESULTS_MAP = "cttAgentSynchronizationResults";

    private final HazelcastInstance hazelcastInstance;

    /**
     * Throws ApplicationException with the given messages when the lock is not granted in time or
     * the wait is interrupted. The callback changes a copy, which is stored only if the callback
     * returns normally.
     */
    public void processSynchronizationResult(
        String synchronizationId,
        Consumer<CttSynchronizationResult> callback,
        long timeout,
        TimeUnit timeUnit,
        String timeoutErrorMessage,
        String interruptedErrorMessage
    ) {
        IMap<String, CttSynchronizationResult> synchronizationResults = hazelcastInstance.getMap(SYNCHRONIZATION_RESULTS_MAP);
        // Read before tryLock so that the time spent waiting for the lock counts as overhead.
        long lockRequestTime = System.nanoTime();
        try {
            if (!synchronizationResults.tryLock(synchronizationId, timeout, timeUnit)) {
                throw new ApplicationException(timeoutErrorMessage);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new ApplicationException(interruptedErrorMessage, ex);
        }
        try {
            long lockAcquiredTime = System.nanoTime();
            CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);
            // A missing entry fails the call before the callback runs; the finally block still
            // releases the lock.
            if (synchronizationResult == null) {
                throw new ApplicationException(String.format("Synchronization result %s wasn't found", synchronizationId));
            }
            callback.accept(synchronizationResult);
            // Example: lock requested at 0 ms, granted at 3 ms, statistics taken at 5 ms gives a
            // wait of 3 ms and 2 ms in the block, which covers both the read and the callback.
            updateLockStatistics(synchronizationResult, lockAcquiredTime - lockRequestTime, System.nanoTime() - lockAcquiredTime);
            // Written back before unlocking, so the next lock holder reads this change.
            synchronizationResults.put(synchronizationId, synchronizationResult);
        } finally {
            synchronizationResults.unlock(synchronizationId);
        }
    }

    public void addWarningToSynchronizationResult(String synchronizationId, String warning) {
        processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> {
                // The warning list is created on first use.
                if (synchronizationResult.getSynchronizationWarnings() == null) {
                    synchronizationResult.setSynchronizationWarnings(new ArrayList<>());
                }
                synchronizationResult.getSynchronizationWarnings().add(warning);
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while adding a warning. Time elapsed.", synchronizationId),
            String.format("Interrupted exception occurred while adding a warning to synchronization result %s", synchronizationId)
        );
    }

    /**
     * All times are System.nanoTime differences. Example: a first lock with a 4 ms wait and a
     * second with a 6 ms wait give a count of 2, an overhead of 10 ms, an average of 5 ms and a
     * maximum wait of 6 ms.
     */
    private void updateLockStatistics(CttSynchronizationResult synchronizationResult, long waitTime, long timeInBlock) {
        synchronizationResult.setLockCount(synchronizationResult.getLockCount() + 1);
        synchronizationResult.setLockOverhead(synchronizationResult.getLockOverhead() + waitTime);
        synchronizationResult.setAverageOverheadPerOneLock(synchronizationResult.getLockOverhead() / synchronizationResult.getLockCount());
        synchronizationResult.setMaxWaitTimeForLock(Math.max(synchronizationResult.getMaxWaitTimeForLock(), waitTime));
        synchronizationResult.setTotalTimeInSynchronizationBlock(synchronizationResult.getTotalTimeInSynchronizationBlock() + timeInBlock);
        synchronizationResult.setMaxTimeInSynchronizationBlock(Math.max(synchronizationResult.getMaxTimeInSynchronizationBlock(), timeInBlock));
        synchronizationResult.setAverageTimeInSynchronizationBlock(synchronizationResult.getTotalTimeInSynchronizationBlock() / synchronizationResult.getLockCount());
        // Meaningful only if startTime was also read from System.nanoTime, whose values have no
        // fixed origin.
        synchronizationResult.setTimePassed(System.nanoTime() - synchronizationResult.getStartTime());
    }
}
