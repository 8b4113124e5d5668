/*
 * Spring bean named testMessageSenderService whose methods take Camel headers as steps of the
 * message sending routes. Test runs are first grouped by the agent they are sent through; then
 * each inbound message is sent by resolving that agent, a request context and the
 * TestMessageSender for the run's platform. Route errors are written onto the message run, and
 * when sending finishes, the correlation id of a CPI message that failed without an external
 * message id is removed from the Hazelcast set "cpiCorrelationIds".
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testmessagesending.application.cpi.B2BScenarioTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.CpiIFlowTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.dto.SplitTestRunIdsResult;
import com.garravan.irt.testing.testmessagesending.application.pi.ProTestMessageSender;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * The steps of the test message sending routes: splitting test runs by agent, sending one
 * inbound message with the sender of the test run's platform, and recording sending errors.
 */
@Slf4j
@Service("testMessageSenderService")
@RequiredArgsConstructor
public class TestMessageSenderService {

    private final TestRunDao testRunDao;
    private final AgentDao agentDao;
    private final MessageRunDao messageRunDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIFlowTestMessageSender cpiIFlowTestMessageSender;
    private final B2BScenarioTestMessageSender b2BScenarioTestMessageSender;
    private final ApiManagementTestMessageSender apiManagementTestMessageSender;
    private final ProTestMessageSender proTestMessageSender;
    /**
     * Gives access to the "cpiCorrelationIds" set shared across the cluster.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Groups the test runs by the agent their messages are sent to. Best-effort PRO runs tested
     * with mock data are also listed apart, so that their receiver channels are substituted first.
     */
    public SplitTestRunIdsResult splitTestRunIds(@Header("organizationId") String organizationId, List<String> testRunIds) {
        log.debug("#splitTestRunIds: {}, {}", organizationId, testRunIds);
        SplitTestRunIdsResult result = new SplitTestRunIdsResult();
        TestRunSearchCriteria testRunSearchCriteria = new TestRunSearchCriteria(organizationId);
        testRunSearchCriteria.setTestRunIds(testRunIds);
        // Reads outside batch mode; requested ids with no test run in the organization are simply
        // absent from the result.
        for (TestRun testRun : testRunDao.searchByCriteria(testRunSearchCriteria, false)) {
            TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
            // The agent to connect, when set, takes precedence over the test system agent;
            // sendMessage applies the same rule, so a run is grouped under the agent it is sent
            // through.
            String agentId = additionalData.getIdOfAgentToConnect() != null
                ? additionalData.getIdOfAgentToConnect()
                : additionalData.getTestSystemAgentId();
            result.getAgentIdToTestRunIds().computeIfAbsent(agentId, key -> new ArrayList<>()).add(testRun.getId());
            // A run matching here stays in the general grouping as well.
            if (Platform.PRO.equals(additionalData.getTestSystemPlatform())
                && ProcessingType.BEST_EFFORT.equals(additionalData.getTestCaseProcessingType())
                && additionalData.getUsedTestConfiguration() != null
                && additionalData.getUsedTestConfiguration().isTestWithMockData()) {
                result.getAgentIdToTestRunsRelatedToBeWithMockDataTesting().computeIfAbsent(agentId, key -> new ArrayList<>()).add(testRun);
            }
        }
        return result;
    }

    /**
     * Batch mode is always false here, and the agent must exist or ApplicationException is thrown
     * before anything is sent.
     */
    public void sendMessage(@Header("testRun") TestRun testRun, @Header("inboundMessage") Message inboundMessage) {
        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        String agentId = additionalData.getIdOfAgentToConnect() != null
            ? additionalData.getIdOfAgentToConnect()
            : additionalData.getTestSystemAgentId();
        Agent agent = agentDao.getById(agentId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Test system with id %s was not found", agentId));
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        resolveTestMessageSender(testRun).sendMessage(inboundMessage, testRun, agent, requestContext, false);
    }

    /**
     * Stores the route's error text on the message run but changes the status only when it is
     * unset or NOT_SENT, so a status already set, such as SENT_WITH_ERROR from a sender, is kept.
     */
    public void handleErrorDuringMessageSending(
        @Header("testRunId") String testRunId,
        @Header("inboundMessageId") String inboundMessageId,
        @Header("errorMessage") String errorMessage
    ) {
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, false);
        if (messageRun == null) {
            log.warn("Message run of test run {} and inbound message {} was not found", testRunId, inboundMessageId);
            return;
        }
        messageRun.setErrorMessage(errorMessage);
        if (messageRun.getRunStatus() == null || MessageRunStatus.NOT_SENT.equals(messageRun.getRunStatus())) {
            messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
        }
        messageRunDao.update(messageRun, false);
    }

    /**
     * Polling releases a correlation id from the shared set once the processing log of the message
     * is finished. A message that failed before the tenant created a log never gets one, so its id
     * is released here.
     */
    public void finishMessageSending(@Header("testRunId") String testRunId, @Header("inboundMessageId") String inboundMessageId) {
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, false);
        if (messageRun == null) {
            return;
        }
        String correlationId = messageRun.getDeserializedAdditionalData().getCorrelationId();
        // The three conditions mark a failure before the tenant assigned a message id: the run
        // ended with error, has no external id, and a correlation id was stored, as
        // logErrorAndUpdateMessageRun does.
        if (MessageRunStatus.SENT_WITH_ERROR.equals(messageRun.getRunStatus()) && messageRun.getExternalMessageId() == null && correlationId != null) {
            ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");
            cpiCorrelationIds.remove(correlationId);
        }
        log.info("Message sending finished for test run {}, inbound message {}: {}", testRunId, inboundMessageId, messageRun.getRunStatus());
    }

    /**
     * Picks the sender by the run's platform; for CPI the test object is loaded to tell B2B
     * scenarios from IFlows. Any other platform, null included, throws.
     */
    private TestMessageSender resolveTestMessageSender(TestRun testRun) {
        Platform platform = testRun.getDeserializedAdditionalData().getTestSystemPlatform();
        if (Platform.API_MANAGEMENT.equals(platform)) {
            return apiManagementTestMessageSender;
        }
        if (Platform.PRO.equals(platform)) {
            return proTestMessageSender;
        }
        if (Platform.CPI.equals(platform)) {
            IntegrationObject testObject = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId());
            return testObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO ? b2BScenarioTestMessageSender : cpiIFlowTestMessageSender;
        }
        throw new ApplicationException(String.format("Sending test messages to %s systems is not supported", platform));
    }
}
