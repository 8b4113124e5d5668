/*
 * Serializes the synchronization requests of each agent through three Hazelcast maps: the agent's
 * running synchronization id, the shared result entries keyed by that id, and the agent's waiting
 * list. joinSynchronizations locks the agent key and then reads these maps in that order. It
 * returns the result the caller should follow, which is either the new request (started or queued)
 * or an existing result it was merged into. Merging into a running result also takes that result's
 * own lock through the manager, so the agent lock is always taken before the result lock.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Component;

/**
 * Decides what happens to a new synchronization request of an agent: it starts at once when the
 * agent is idle, joins a running or waiting run that already covers it, or waits in the agent's
 * queue until TrackedObjectsSynchronizationService.completeSynchronization sends it back here.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationProcessJoiner {

    /**
     * Source of the distributed maps; each call looks them up again, and no map is kept in a
     * field.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Used here only to merge into a running result under that result's own lock.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * Returns one of three things: the new request in stage READY_TO_START or WAITING_IN_QUEUE,
     * the running result re-read after a merge, or a waiting request that absorbed the new one.
     */
    public CttSynchronizationResult joinSynchronizations(
        @Header("agent") Agent agent,
        @Body CttSynchronizationResult newSynchronizationResult
    ) {
        log.debug("#joinSynchronizations: agent={}, synchronization={}", agent.getSystemId(), newSynchronizationResult.getSynchronizationResultId());
        // Maps an agent id to the id of the synchronization running for it; no entry means the
        // agent is idle.
        IMap<String, String> agentSynchronizations = hazelcastInstance.getMap("cttAgentSynchronizations");
        String agentId = agent.getId();
        // One lock per agent over the running entry and the waiting queue, so two requests cannot
        // both start.
        try {
            // Waits up to five minutes for the agent's key lock. If the lock is not granted, the
            // request fails with ApplicationException and no map is changed.
            if (!agentSynchronizations.tryLock(agentId, 5, TimeUnit.MINUTES)) {
                throw new ApplicationException(String.format("Couldn't acquire a lock for agent %s while joining synchronizations. Time elapsed.", agent.getSystemId()));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before turning the interruption into an
            // ApplicationException.
            Thread.currentThread().interrupt();
            throw new ApplicationException("Interrupted exception occurred while joining synchronizations.", ex);
        }
        try {
            IMap<String, CttSynchronizationResult> synchronizationResults =
                hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
            String runningSynchronizationId = agentSynchronizations.get(agentId);
            if (runningSynchronizationId == null) {
                // For an idle agent the new request becomes the running one. The result entry is
                // stored before the agent entry, so the agent map never points at an id that is
                // missing from the results map.
                newSynchronizationResult.setStage(CttSynchronizationStage.READY_TO_START);
                synchronizationResults.put(newSynchronizationResult.getSynchronizationResultId(), newSynchronizationResult);
                agentSynchronizations.put(agentId, newSynchronizationResult.getSynchronizationResultId());
                return newSynchronizationResult;
            }

            // A request flagged dontJoinAnotherSynchronizationRequest skips both merge attempts
            // and always ends up as its own queue entry.
            if (!newSynchronizationResult.isDontJoinAnotherSynchronizationRequest()) {
                CttSynchronizationResult runningSynchronizationResult = synchronizationResults.get(runningSynchronizationId);
                // If the running id has no entry in the results map, the request is not merged and
                // goes on to the queue.
                if (runningSynchronizationResult != null && newSynchronizationResult.isCoveredBy(runningSynchronizationResult)) {
                    // The merge runs through the manager, so it is written back under the result's
                    // lock and also adds one to the running result's lock statistics.
                    trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
                        runningSynchronizationId,
                        synchronizationResult -> mergeEventDestinations(newSynchronizationResult, synchronizationResult),
                        5,
                        TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while joining a request. Time elapsed.", runningSynchronizationId),
                        String.format("Interrupted exception occurred while joining a request to synchronization result %s", runningSynchronizationId)
                    );
                    log.info("Synchronization request {} joined running synchronization {} of agent {}",
                        newSynchronizationResult.getSynchronizationResultId(), runningSynchronizationId, agent.getSystemId());
                    // Re-read after the write-back so the caller sees the merged event
                    // destinations; the new request itself is not stored anywhere.
                    return synchronizationResults.get(runningSynchronizationId);
                }
            }

            IMap<String, List<CttSynchronizationResult>> waitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
            // A missing list starts empty and is written only when something is merged into it or
            // appended to it.
            List<CttSynchronizationResult> waitingSynchronizationResults = waitingQueue.get(agentId);
            if (waitingSynchronizationResults == null) {
                waitingSynchronizationResults = new ArrayList<>();
            }
            if (!newSynchronizationResult.isDontJoinAnotherSynchronizationRequest()) {
                for (CttSynchronizationResult waitingSynchronizationResult : waitingSynchronizationResults) {
                    // The first waiting request that covers the new one takes it; later entries
                    // are not checked.
                    if (newSynchronizationResult.isCoveredBy(waitingSynchronizationResult)) {
                        mergeEventDestinations(newSynchronizationResult, waitingSynchronizationResult);
                        // The list holds copies, so the whole list must be put back or the merge
                        // is lost.
                        waitingQueue.put(agentId, waitingSynchronizationResults);
                        // Returns the waiting request, still in its queued stage, instead of the
                        // new one.
                        return waitingSynchronizationResult;
                    }
                }
            }
            newSynchronizationResult.setStage(CttSynchronizationStage.WAITING_IN_QUEUE);
            // Appended after the requests already waiting; for example, queue [A] plus a new B
            // that A does not cover gives [A, B].
            waitingSynchronizationResults.add(newSynchronizationResult);
            waitingQueue.put(agentId, waitingSynchronizationResults);
            log.info("Synchronization request {} of agent {} waits for running synchronization {}",
                newSynchronizationResult.getSynchronizationResultId(), agent.getSystemId(), runningSynchronizationId);
            return newSynchronizationResult;
        } finally {
            // Reached only once the lock is held, because a failed tryLock throws before this try
            // block starts.
            agentSynchronizations.unlock(agentId);
        }
    }

    // The joined request still gets its finished events, sent when the covering run completes.
    private void mergeEventDestinations(CttSynchronizationResult source, CttSynchronizationResult target) {
        // For each destination route id, appends the source's header lists to the target's list,
        // creating the target's list when absent; duplicates are kept.
        for (Map.Entry<String, List<Map<String, Object>>> entry : source.getDestinationRouteIdToEventHeadersList().entrySet()) {
            target.getDestinationRouteIdToEventHeadersList()
                .computeIfAbsent(entry.getKey(), key -> new ArrayList<>())
                .addAll(entry.getValue());
        }
    }
}
