/*
 * Sends one stored inbound test message into a cloud integration tenant's B2B scenario flow and
 * records the outcome on the matching message run. sendMessage loads the test integration object,
 * the test system agent and the payload, then marks the run as sent. It builds correlation and EDI
 * headers and picks a ProcessDirect path from the sender adapter type and the connecting agent's
 * B2B package setting. It hands a MessageSendingContext to the adapter for the component type,
 * then stores the returned processing log id and the correlation id on the message run. Any
 * exception goes to the inherited logErrorAndUpdateMessageRun.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;

import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class B2BScenarioTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Path used when the scenario's sender adapter type is Process_Direct. Every other adapter
     * type uses one of the two paths below, chosen by the connecting agent's B2B package.
     */
    private static final String STEP_1_SENDER_PROCESS_DIRECT_COMMUNICATION_FLOW_V2_URL = "/tpm/b2b/processdirect";
    private static final String STEP_1B_WRITE_MESSAGE_TO_MESSAGE_QUEUE_URL = "/tpm/b2b/sap_tpm_internal_processdirect";
    private static final String STEP_1B_SENDER_INTERCHANGE_EXTRACTION_FLOW = "/tpm/sender/com/flow";

    /**
     * Read from irt.http-to-direct-channel.url, defaulting to /IRT/HTTPtoProcessDirect. It is only
     * passed through to the adapter in the sending context.
     */
    private final String httpToDirectChannelUrl;
    private final AgentDao agentDao;
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final MessageAdapterFactory messageAdapterFactory;

    protected B2BScenarioTestMessageSender(@Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
                                           BlobStoreEntryDao blobStoreEntryDao,
                                           MessageRunDao messageRunDao,
                                           AgentDao agentDao,
                                           @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
                                           IntegrationObjectSearchService integrationObjectSearchService,
                                           MessageAdapterFactory messageAdapterFactory) {
        super(blobStoreEntryDao, messageRunDao);
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.agentDao = agentDao;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.messageAdapterFactory = messageAdapterFactory;
    }

    @Override
    public void sendMessage(
        Message inboundMessage,
        TestRun testRun,
        Agent agentToConnect,
        RequestContext requestContext,
        boolean batchMode
    ) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}", inboundMessage, testRun, agentToConnect.getSystemId(), requestContext);
        // Starts as null so the catch block still has a value to pass when a lookup fails before
        // the id is built.
        String correlationId = null;

        String inboundMessageId = inboundMessage.getId();
        String testRunId = testRun.getId();
        try {
            IntegrationObject testIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(testRun.getTestObjectId(), testRun.getOrganizationId());

            TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();

            // The message goes to this agent, taken from the test run's additional data. The
            // agentToConnect parameter only chooses the URL path and the simulation header.
            Agent testSystemAgent = agentDao.getById(testRunAdditionalData.getTestSystemAgentId(), batchMode);

            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(),
                testRun.getOrganizationId(), batchMode);

            // For inbound message m1 in test run r7, this gives "IRT_conf|m1|r7" for confidential
            // runs and "IRT|m1|r7" otherwise.
            if (testRun.isHasConfidentialData()) {
                correlationId = String.format("%s|%s|%s", "IRT_conf", inboundMessageId, testRunId);
            } else {
                correlationId = String.format("%s|%s|%s", "IRT", inboundMessageId, testRunId);
            }

            // The run is marked sent before the actual send. If sending throws, the catch block
            // updates the same run with the error.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

            byte[] messagePayload = inboundMessagePayload.getDecompressedPayload();

            HttpHeaders httpHeaders = new HttpHeaders();

            httpHeaders.set("SAP_MplCorrelationId", correlationId);

            B2BScenarioObjectData b2BScenarioObjectData = testIntegrationObject.getCpiIntegrationObjectData()
                    .getDeserializedAdditionalData()
                    .getB2BScenarioObjectData();

            String senderDocumentStandard = b2BScenarioObjectData.getSenderDocumentStandard();
            httpHeaders.add("SAP_EDI_Document_Standard", senderDocumentStandard);
            // The base URL comes from the test system agent's protocol, message processing host
            // and port, not from agentToConnect.
            String iflmapUrl = Agent.buildUrl(
                testSystemAgent.getProtocol(),
                testSystemAgent.getDeserializedAdditionalData().getMessageProcessingHost(),
                testSystemAgent.getPort()
            );

            SenderMetadata senderMetadata = new SenderMetadata();
            // The component type is always ProcessDirect here, so the adapter factory gets the
            // same key on every call. Only the URL path changes.
            senderMetadata.setComponentType("ProcessDirect");
            if ("Process_Direct".equals(b2BScenarioObjectData.getSenderAdapterType())) {
                senderMetadata.setUrl(STEP_1_SENDER_PROCESS_DIRECT_COMMUNICATION_FLOW_V2_URL);
            } else {
                // The adapter type is sent as a header only on this branch, because the
                // Process_Direct branch has its own path.
                httpHeaders.add("SAP_COM_SND_Adapter_Type", b2BScenarioObjectData.getSenderAdapterType());
                // COMMUNITY selects the interchange extraction flow. Any other package value,
                // including null, selects the message queue path.
                String url =
                    agentToConnect.getDeserializedAdditionalData().getB2bPackageForTestCaseRunning() == Agent.B2BPackageForTestCaseRunning.COMMUNITY ?
                        STEP_1B_SENDER_INTERCHANGE_EXTRACTION_FLOW :
                        STEP_1B_WRITE_MESSAGE_TO_MESSAGE_QUEUE_URL;
                if (agentToConnect.getDeserializedAdditionalData().getB2bPackageForTestCaseRunning() == Agent.B2BPackageForTestCaseRunning.COMMUNITY) {
                    // The simulation flag header is added only for the COMMUNITY package, the same
                    // case that chose the extraction flow above.
                    httpHeaders.add("SAP_TPM_B2B_Simulation", String.valueOf(agentToConnect.getDeserializedAdditionalData().isEnableB2bSimulation()));
                }
                senderMetadata.setUrl(url);
            }

            // A new factory is created on each call, bound to the caller's request context.
            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContext);

            // CSRF protection is always off for this sender, and no run step properties or JMS
            // channel URL are supplied.
            MessageSendingContext messageSendingContext = MessageSendingContext
                .builder()
                .messagePayload(messagePayload)
                .testSystemAgent(testSystemAgent)
                .requestContext(requestContext)
                .messageType(inboundMessage.getMessageType())
                .iflmapUrl(iflmapUrl)
                .httpHeaders(httpHeaders)
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(inboundMessagePayload)
                .csrfProtected(false)
                .messageSenderFactory(messageSenderFactory)
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .build();

            String messageProcessingLogId = messageAdapterFactory.getMessageAdapter(senderMetadata.getComponentType())
                .sendMessage(messageSendingContext)
                .getMessageProcessingLogId();

            // The run is read again after sending, so the update builds on the row whose status
            // was changed earlier.
            MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setExternalMessageId(messageProcessingLogId);
            // The correlation id lives in the deserialized additional data, so it is serialized
            // back before update writes the row.
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
            messageRun.serializeAdditionalData();

            messageRunDao.update(messageRun, batchMode);

        } catch (Exception ex) {
            // The correlation id passed here may still be null if the failure came before it was
            // built.
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationId, batchMode);
        }
    }

}
