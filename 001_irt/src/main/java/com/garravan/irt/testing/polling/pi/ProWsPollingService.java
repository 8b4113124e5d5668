package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.messagehandler.ProMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.TestRunPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;
import com.garravan.irt.util.ConnectionPropertiesUtils;
import com.hazelcast.core.HazelcastInstance;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.event.Level;
import org.springframework.stereotype.Service;

/**
 * Polls the messages of a PI/PO integration object. Receiver determinations of a dual stack system
 * are read from its ABAP stack; other objects from the adapter engine, where the results of a
 * regression test run are the messages that followed the sent test message.
 */
@Slf4j
@Service
public class ProWsPollingService extends WsPollingCommonService {

    private final DualStackPollingService dualStackPollingService;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    private final PollingHttpClient pollingHttpClient;
    private final ProMessageHandler proMessageHandler;
    private final MessageRunDao messageRunDao;

    public ProWsPollingService(
        MessageMapper messageMapper,
        RecordingRequestDao recordingRequestDao,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        IntegrationObjectPollingCache integrationObjectPollingCache,
        HazelcastInstance hazelcastInstance,
        DualStackPollingService dualStackPollingService,
        AdapterMessageMonitorClient adapterMessageMonitorClient,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
        PollingHttpClient pollingHttpClient,
        ProMessageHandler proMessageHandler,
        MessageRunDao messageRunDao
    ) {
        super(messageMapper, recordingRequestDao, messageDao, testRunResultDao, integrationObjectPollingCache, hazelcastInstance);
        this.dualStackPollingService = dualStackPollingService;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.pollingHttpClient = pollingHttpClient;
        this.proMessageHandler = proMessageHandler;
        this.messageRunDao = messageRunDao;
    }

    public void checkAndPollMessages(Agent agent, IntegrationObjectPollingRequest initialIntegrationObjectPollingRequest) {
        IntegrationObjectPollingRequest integrationObjectPollingRequest = integrationObjectPollingCache.get(initialIntegrationObjectPollingRequest.getIntegrationObjectPollingRequestId());
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        integrationObjectPollingRequest.logProgress("Started polling for PI integration object %s of type %s from agent %s".formatted(
            integrationObject.getTitle(), integrationObject.getObjectType(), agent.getSystemId()
        ));

        if (IntegrationObjectType.RECEIVER_DETERMINATION.equals(integrationObject.getObjectType())) {
            dualStackPollingService.pollMessagesFromDualStack(agent, integrationObjectPollingRequest);
            return;
        }

        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            if (WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                String errorMessage = "Recording request %s: messages of the adapter engine can be recorded only with the message search of the PI system, which agent %s doesn't provide"
                    .formatted(recordingRequestPollingRequest.getEntityId(), agent.getSystemId());
                integrationObjectPollingRequest.logProgress(Level.WARN, errorMessage);
                recordingRequestPollingRequest.setErrorMessage(errorMessage);
            }
        }

        List<TestRunPollingRequest> testRunPollingRequests = integrationObjectPollingRequest.getTestRunPollingRequests();
        if (testRunPollingRequests.isEmpty() || !filterTestRuns(testRunPollingRequests, agent.getOrganizationId())) {
            integrationObjectPollingRequest.logProgress("No test runs wait for results");
            return;
        }
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        ProcessingType scenarioProcessingType = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class)
            .getDeserializedAdditionalData()
            .getScenarioProcessingType();
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (!WsPollingStatus.IN_PROGRESS.equals(testRunPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(testRunPollingRequest.getStatus())) {
                    testRunPollingRequest.setStatus(WsPollingStatus.CANCELED);
                }
                continue;
            }
            pollTestRunResults(agent, connectionProperties, scenarioProcessingType, integrationObjectPollingRequest, testRunPollingRequest);
        }
    }

    private void pollTestRunResults(
        Agent agent,
        ConnectionProperties connectionProperties,
        ProcessingType scenarioProcessingType,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        TestRunPollingRequest testRunPollingRequest
    ) {
        TestRun testRun = testRunPollingRequest.getTestRun();
        Set<String> inboundMessageIds = new LinkedHashSet<>();
        for (TestRunResult testRunResult : testRun.getTestRunResults()) {
            inboundMessageIds.add(testRunResult.getInboundMessageId());
        }
        testRunPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(inboundMessageIds.size());
        for (String inboundMessageId : inboundMessageIds) {
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRun.getId(), inboundMessageId, false);
            if (messageRun == null || messageRun.getExternalMessageId() == null) {
                integrationObjectPollingRequest.logProgressIfDebugEnabled("Test run %s: message %s wasn't sent yet".formatted(testRun.getId(), inboundMessageId));
                continue;
            }
            String sentMessageId = messageRun.getExternalMessageId();
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                sentMessageId,
                integrationObjectPollingRequest.getIntegrationObject().getId(),
                true,
                testRun.getId(),
                MessageEntryPollingRequestStatus.IN_PROGRESS,
                messageRun.getSendingDate()
            );
            try {
                List<AdapterFrameworkIrtData> afds = AdapterFrameworkDataUtils.getAfdListFromLookupResult(
                    adapterMessageMonitorClient.getMessagesWithSuccessors(connectionProperties, Collections.singletonList(sentMessageId))
                );
                AdapterFrameworkIrtData sentAfd = afds.stream().filter(afd -> sentMessageId.equals(afd.getMessageId())).findFirst().orElse(null);
                boolean resultsReceived = false;
                for (AdapterFrameworkIrtData afd : afds) {
                    if (afd == sentAfd) {
                        continue;
                    }
                    MessagePollingResult messagePollingResult = pollTestRunResult(agent, scenarioProcessingType, testRun, messageRun, afd, sentAfd);
                    messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);
                    resultsReceived |= MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus());
                    integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest, testRun.getId(), ReceivedMessageType.TESTING_RESULT, messagePollingResult, null
                    );
                }
                messageEntryPollingRequest.setStatus(resultsReceived ? MessageEntryPollingRequestStatus.COMPLETED : MessageEntryPollingRequestStatus.IN_PROGRESS);
                if (!resultsReceived) {
                    messageEntryPollingRequest.setAdditionalMessage("No processed message followed the sent message %s yet".formatted(sentMessageId));
                }
            } catch (Exception ex) {
                log.error("Couldn't poll results of test run {} for message {}: {}", testRun.getId(), sentMessageId, ex.getMessage(), ex);
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ExceptionUtils.getMessage(ex));
            }
            testRunPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, null, null);
        }
    }

    private MessagePollingResult pollTestRunResult(
        Agent agent,
        ProcessingType scenarioProcessingType,
        TestRun testRun,
        MessageRun messageRun,
        AdapterFrameworkIrtData afd,
        AdapterFrameworkIrtData sentAfd
    ) {
        ProReceivedMessage testingResult = ProReceivedMessage.builder()
            .type(ReceivedMessageType.TESTING_RESULT)
            .direction(Direction.OUTBOUND)
            .stage(MessageProcessingStage.AFTER_RESULT_MAPPING)
            .messageId(afd.getMessageId())
            .refToMessageId(afd.getReferenceId())
            .messageKey(afd.getMessageKey())
            .processingType(afd.getQualityOfService() != null ? ProcessingType.fromShortName(afd.getQualityOfService()) : null)
            .remoteProcessingDate(afd.getEndTime())
            .status(afd.getStatus())
            .groupId(messageRun.getMessageGroupId())
            .orderNum("1")
            .caption("AM")
            .testRunId(testRun.getId())
            .inboundMessageId(messageRun.getInboundMessageId())
            .runDuration(sentAfd != null && sentAfd.getStartTime() != null && afd.getEndTime() != null
                ? afd.getEndTime().getTime() - sentAfd.getStartTime().getTime()
                : null)
            .build();
        MessagePollingResult messagePollingResult = piMessagePayloadPollingProcessor.loadMessagePayload(agent, testingResult, scenarioProcessingType, pollingHttpClient);
        messagePollingResult.setMessageInterface(afd.getCompressedMessageInterface());
        messagePollingResult.setStartTime(afd.getStartTime());
        if (!MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus())) {
            return messagePollingResult;
        }
        HandleMessageResult handleMessageResult = proMessageHandler.handleMessage(testingResult, agent.getOrganizationId());
        messagePollingResult.setHandleMessageResult(handleMessageResult);
        if (handleMessageResult.isSuccess()) {
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
        } else {
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
        return messagePollingResult;
    }
}
