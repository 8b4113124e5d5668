package com.garravan.irt.testing.scenariopreparation.pi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequest;
import com.garravan.irt.testing.api.scenariopreparation.ScenarioUpdateRequestList;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationResult;
import com.garravan.irt.testing.scenariopreparation.ScenarioPreparationRouter;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Best-effort (BE) PI scenarios with confidential data are tested with mock data: for the time of
 * the test run, their receiver channels get the Garravan module, which answers in place of the
 * receiver, so no test message reaches the real receiver. The module is removed again when the
 * last test run that needs a channel is over. Which test runs use a channel is kept in a shared
 * map, so runs that overlap on one channel substitute and restore it once.
 */
@Slf4j
@Service("beScenarioManagementService")
@RequiredArgsConstructor
public class BeScenarioManagementService {

    /**
     * Maps a channel tracked object id to the ids of the test runs that use it. While an entry
     * exists, the channel counts as substituted.
     */
    private static final String SUBSTITUTED_CHANNELS_MAP = "beSubstitutedReceiverChannels";
    /**
     * Must match the map that PiScenarioPreparationService writes its results to.
     */
    private static final String SCENARIO_PREPARATION_RESULT_MAP = "scenarioPreparationResultMap";
    // Test messages wait for the substitution; a PI directory change with activation takes
    // seconds, more than this means the change does not go through.
    private static final long SUBSTITUTION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * With the five-minute timeout, this is at most about 300 checks.
     */
    private static final long SUBSTITUTION_CHECK_INTERVAL_MILLIS = 1000;

    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    /**
     * Runs before the test messages are selected and sent, and waits until the channels are
     * substituted: a message must not be sent while its receiver channel is still the real one.
     */
    public void substituteBeReceiverChannelsIfNecessary(@Header("agentId") String agentId, @Body List<TestRun> testRuns) {
        log.debug("#substituteBeReceiverChannelsIfNecessary: agentId={}, testRuns={}", agentId, testRuns);
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        IMap<String, Set<String>> substitutedChannels = hazelcastInstance.getMap(SUBSTITUTED_CHANNELS_MAP);
        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        // The per-key lock makes the read, change and put one step across cluster members. Only
        // the caller that finds no entry requests the substitution, so overlapping runs substitute
        // a channel once.
        collectReceiverChannels(testRuns).forEach((channelId, receiverChannel) -> {
            boolean needsSubstitution;
            substitutedChannels.lock(channelId);
            try {
                Set<String> testRunIds = substitutedChannels.get(channelId);
                needsSubstitution = testRunIds == null;
                Set<String> updatedTestRunIds = needsSubstitution ? new HashSet<>() : new HashSet<>(testRunIds);
                updatedTestRunIds.addAll(receiverChannel.testRunIds());
                // The changed set only reaches the shared map through this put.
                substitutedChannels.put(channelId, updatedTestRunIds);
            } finally {
                substitutedChannels.unlock(channelId);
            }
            // The request is only collected here and sent after the loop, so no cluster lock is
            // held while the PI directory is changed.
            if (needsSubstitution) {
                scenarioUpdateRequests.add(buildScenarioUpdateRequest(channelId, receiverChannel, ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_ADDED));
            }
        });
        if (scenarioUpdateRequests.isEmpty()) {
            log.debug("Receiver channels of test runs of agent {} are already substituted", agentId);
            return;
        }
        // The first test run supplies the organization and user for every request in the batch.
        ScenarioPreparationResult result = prepareScenariosAndWait(scenarioUpdateRequests, testRuns.get(0));
        // A change still unfinished at the deadline is handled like one with errors.
        if (!result.isFinished() || !result.getErrors().isEmpty()) {
            // Whatever was substituted is restored, the test messages are not sent.
            rollbackBeReceiverChannelsIfNecessary(agentId, testRuns);
            throw new ApplicationException(String.format(
                "Receiver channels of best-effort scenarios tested with mock data were not substituted, so no test messages are sent. %s",
                result.isFinished() ? String.join("; ", result.getErrors()) : "The change did not finish in time."
            ));
        }
        log.info("{} receiver channels of agent {} are substituted for mock data testing", scenarioUpdateRequests.size(), agentId);
    }

    /**
     * Frees the channels of the given test runs; a channel is restored once no other test run
     * uses it. Test runs that had no substituted channel change nothing.
     */
    public void rollbackBeReceiverChannelsIfNecessary(@Header("agentId") String agentId, @Body List<TestRun> testRuns) {
        log.debug("#rollbackBeReceiverChannelsIfNecessary: agentId={}, testRuns={}", agentId, testRuns);
        if (CollectionUtils.isEmpty(testRuns)) {
            return;
        }
        IMap<String, Set<String>> substitutedChannels = hazelcastInstance.getMap(SUBSTITUTED_CHANNELS_MAP);
        ScenarioUpdateRequestList scenarioUpdateRequests = new ScenarioUpdateRequestList();
        collectReceiverChannels(testRuns).forEach((channelId, receiverChannel) -> {
            // A channel without an entry has nothing to restore, so it stays false.
            boolean needsRollback = false;
            substitutedChannels.lock(channelId);
            try {
                Set<String> testRunIds = substitutedChannels.get(channelId);
                if (testRunIds != null) {
                    Set<String> remainingTestRunIds = new HashSet<>(testRunIds);
                    // The channel is restored only when none of its test runs remain. The entry is
                    // then deleted so a later run substitutes it again.
                    remainingTestRunIds.removeAll(receiverChannel.testRunIds());
                    needsRollback = remainingTestRunIds.isEmpty();
                    if (needsRollback) {
                        substitutedChannels.delete(channelId);
                    } else {
                        substitutedChannels.put(channelId, remainingTestRunIds);
                    }
                }
            } finally {
                substitutedChannels.unlock(channelId);
            }
            if (needsRollback) {
                scenarioUpdateRequests.add(buildScenarioUpdateRequest(channelId, receiverChannel, ScenarioUpdateRequest.OperationType.GARRAVAN_MODULE_REMOVED));
            }
        });
        if (scenarioUpdateRequests.isEmpty()) {
            return;
        }
        // The restore runs on its own; its outcome is kept under the returned request id.
        String requestId = sendScenarioUpdateRequests(scenarioUpdateRequests, testRuns.get(0));
        log.info("{} receiver channels of agent {} are being restored after mock data testing, request {}", scenarioUpdateRequests.size(), agentId, requestId);
    }

    /**
     * Receiver channels of the test objects of the test runs, by channel tracked object id, with
     * the test runs that use each.
     */
    private Map<String, ReceiverChannel> collectReceiverChannels(List<TestRun> testRuns) {
        Map<String, IntegrationObject> testObjects = new HashMap<>();
        Map<String, ReceiverChannel> receiverChannels = new LinkedHashMap<>();
        for (TestRun testRun : testRuns) {
            // Test runs that share a test object load it only once. It is loaded with the
            // organization of the first of those runs.
            IntegrationObject testObject = testObjects.computeIfAbsent(
                testRun.getTestObjectId(),
                testObjectId -> integrationObjectSearchService.getIntegrationObjectById(testObjectId, testRun.getOrganizationId())
            );
            ProIntegrationObjectData proIntegrationObjectData = testObject.getProIntegrationObjectData();
            if (proIntegrationObjectData == null) {
                log.warn("Test object {} of test run {} is no PI scenario, its receiver channels are not substituted", testObject.getId(), testRun.getId());
                continue;
            }
            // A channel without a tracked object id can't be a key in the shared map, so it is
            // skipped.
            for (ChannelInfo channel : proIntegrationObjectData.getDeserializedAdditionalData().getReceiverChannels()) {
                if (channel.getTrackedObjectId() == null) {
                    continue;
                }
                // Agent and integration object come from the first test object that lists the
                // channel. LinkedHashMap sends the requests in order of first appearance.
                receiverChannels
                    .computeIfAbsent(channel.getTrackedObjectId(), channelId -> new ReceiverChannel(testObject.getAgentId(), testObject.getId(), new HashSet<>()))
                    .testRunIds()
                    .add(testRun.getId());
            }
        }
        return receiverChannels;
    }

    private ScenarioUpdateRequest buildScenarioUpdateRequest(String channelId, ReceiverChannel receiverChannel, ScenarioUpdateRequest.OperationType operationType) {
        ScenarioUpdateRequest scenarioUpdateRequest = new ScenarioUpdateRequest();
        scenarioUpdateRequest.setAgentId(receiverChannel.agentId());
        scenarioUpdateRequest.setIntegrationObjectId(receiverChannel.integrationObjectId());
        scenarioUpdateRequest.setChannelId(channelId);
        scenarioUpdateRequest.setOperationType(operationType);
        return scenarioUpdateRequest;
    }

    private ScenarioPreparationResult prepareScenariosAndWait(ScenarioUpdateRequestList scenarioUpdateRequests, TestRun testRun) {
        String requestId = sendScenarioUpdateRequests(scenarioUpdateRequests, testRun);
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap(SCENARIO_PREPARATION_RESULT_MAP);
        long deadline = System.currentTimeMillis() + SUBSTITUTION_TIMEOUT_MILLIS;
        ScenarioPreparationResult result = scenarioPreparationResultMap.get(requestId);
        // Polls once a second until the result is finished or the deadline passes. An unfinished
        // result is returned as it is.
        while ((result == null || !result.isFinished()) && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(SUBSTITUTION_CHECK_INTERVAL_MILLIS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored so callers further up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ApplicationException("Interrupted while waiting for the receiver channels to be substituted", ex);
            }
            result = scenarioPreparationResultMap.get(requestId);
        }
        // If nothing was registered under the request id, a new result for it is returned instead
        // of null.
        return result != null ? result : new ScenarioPreparationResult(requestId, testRun.getOrganizationId());
    }

    /**
     * The scenario preparation route registers the result under the request id before it returns
     * and applies the changes asynchronously.
     */
    private String sendScenarioUpdateRequests(ScenarioUpdateRequestList scenarioUpdateRequests, TestRun testRun) {
        // A fresh id per batch keys the result in the shared map.
        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put(ScenarioPreparationRouter.REQUEST_ID_HEADER, requestId);
        headers.put(ScenarioPreparationRouter.ORGANIZATION_ID_HEADER, testRun.getOrganizationId());
        headers.put(ScenarioPreparationRouter.USER_TECHNICAL_ID_HEADER, testRun.getRunBy());
        producerTemplate.sendBodyAndHeaders(ScenarioPreparationRouter.SOURCE_CHANNEL, scenarioUpdateRequests, headers);
        return requestId;
    }

    /**
     * testRunIds is a mutable set that collectReceiverChannels fills.
     */
    private record ReceiverChannel(String agentId, String integrationObjectId, Set<String> testRunIds) {
    }
}
