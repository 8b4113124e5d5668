/*
 * Sends one inbound test message to a named integration flow on a cloud integration tenant or edge
 * integration cell, then records the result on the message run. sendMessage first resolves sender
 * metadata (flow name, component type, CSRF flag) and the flow's runtime location, then runs
 * checkIFlowDeployment. Next it registers the correlation id in a shared Hazelcast set, builds
 * headers and a runtime-specific request context, and sends through the adapter for the component
 * type. Not-deployed errors are saved on the run and rethrown. Processing errors set
 * MESSAGE_FAILED or SENT_WITH_ERROR depending on whether a processing log id came back. Any other
 * exception goes to logErrorAndUpdateMessageRun.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractMessageProperty;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.testcase.run.SenderMetadataResolver;
import com.garravan.irt.testing.testmessagesending.application.AbstractTestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.TestMessageSender;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IFlowIsNotDeployedException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose fields are all final collaborators. Each call builds its own headers,
 * contexts and sender factory.
 */
@Service
@Slf4j
public class CpiIFlowTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    private final String httpToDirectChannelUrl;
    /**
     * Read from irt.http-to-jms-channel-url, defaulting to /IRT/HTTPtoJMS. It is handed to the
     * adapter alongside the direct channel URL.
     */
    private final String httpToJmsChannelUrl;
    private final SenderMetadataResolver senderMetadataResolver;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    /**
     * Used only to reach the cluster-wide "cpiCorrelationIds" set.
     */
    private final HazelcastInstance hazelcastInstance;
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final RequestContextCreationService requestContextCreationService;

    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    private final MessageAdapterFactory messageAdapterFactory;

    public CpiIFlowTestMessageSender(
        @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
        @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        EdgeIntegrationCellService edgeIntegrationCellService,
        HazelcastInstance hazelcastInstance,
        RequestContextCreationService requestContextCreationService,
        CpiRuntimeArtifactService cpiRuntimeArtifactService,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
        MessageAdapterFactory messageAdapterFactory
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.hazelcastInstance = hazelcastInstance;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.messageAdapterFactory = messageAdapterFactory;
        // The resolver is built here rather than injected, so it has no Spring-managed
        // dependencies.
        this.senderMetadataResolver = new SenderMetadataResolver();
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agent, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}", inboundMessage, testRun, agent, requestContext);
        String correlationIdHeader = null;

        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        // Both deserializations happen outside the try. A failure here goes straight to the caller
        // without touching the message run.
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();

        try {
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(),
                testRun.getOrganizationId(), batchMode);

            SenderMetadata senderMetadata = senderMetadataResolver.getSenderMetadata(testRun, inboundMessageAdditionalData);
            String targetIFlowName = senderMetadata.getIFlowTechnicalName();

            String taskId = testRunAdditionalData.getTaskId();

            // A single runtime location, looked up per flow name, drives the deployment check, the
            // edge settings, the URL and the sending request context.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(targetIFlowName, requestContext);

            // This runs before the run is marked sent. A flow that is still deploying therefore
            // leaves only the "IFlow is not started yet" text on the run.
            checkIFlowDeployment(targetIFlowName, taskId, agent, runtimeLocationId);

            byte[] messagePayload = inboundMessagePayload.getDecompressedPayload();

            // The set is shared through Hazelcast, so ids added on one node are visible to others.
            // Nothing in this class removes them.
            ISet<Object> cpiCorrelationIds = hazelcastInstance.getSet("cpiCorrelationIds");

            if (testRun.isHasConfidentialData()) {
                correlationIdHeader = String.format("%s|%s|%s", "IRT_conf", inboundMessageId, testRunId);
            } else {
                correlationIdHeader = String.format("%s|%s|%s", "IRT", inboundMessageId, testRunId);
            }

            // The id is registered before sending, so it is already in the set when the message
            // reaches the flow.
            cpiCorrelationIds.add(correlationIdHeader);

            // The inherited header builder receives the platform, the correlation id, the
            // message's additional data and the test configuration the run used.
            HttpHeaders httpHeaders = prepareHttpHeaders(
                Platform.CPI,
                correlationIdHeader,
                inboundMessageAdditionalData,
                testRun.getDeserializedAdditionalData().getUsedTestConfiguration()
            );
            // The edge settings matching the runtime location feed both the message processing URL
            // and the request context below.
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            String iflmapUrl = IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agent);

            // The run is marked sent only after the deployment check and URL resolution succeed,
            // but before the message actually goes out.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

            // This second context carries the edge settings and the CSRF flag and is used for
            // sending. checkIFlowDeployment builds its own context without them.
            RequestContext requestContextWithEdgeIntegrationCellSettings = requestContextCreationService.createRequestContext(
                agent,
                edgeIntegrationCellSettings,
                runtimeLocationId,
                senderMetadata.isCsrfProtected()
            );

            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContextWithEdgeIntegrationCellSettings);

            // The trace properties must be parsed before getTraceMessageProperties is read.
            inboundMessage.parseTraceMessageProperties();
            Map<String, RunStepProperty> runStepPropertyMap = Utils.buildIdToObjectMap(
                inboundMessage.getTraceMessageProperties(),
                AbstractMessageProperty::getName
            );
            // Null properties and blank values are dropped. For a with "x", b with " " and c with
            // a null property, only a=x is kept. The keys come from a map, so toMap sees no
            // duplicate keys.
            Map<String, String> runStepPropertyValues = runStepPropertyMap
                .entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null && StringUtils.isNotBlank(entry.getValue().getValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));

            // Unlike the B2B sender, this context takes CSRF protection from the sender metadata
            // and also supplies run step property values and the JMS channel URL.
            MessageSendingContext messageSendingContext = MessageSendingContext
                .builder()
                .testSystemAgent(agent)
                .messagePayload(messagePayload)
                .requestContext(requestContextWithEdgeIntegrationCellSettings)
                .messageType(inboundMessage.getMessageType())
                .iflmapUrl(iflmapUrl)
                .httpHeaders(httpHeaders)
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(inboundMessagePayload)
                .csrfProtected(senderMetadata.isCsrfProtected())
                .messageSenderFactory(messageSenderFactory)
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .runStepPropertyValues(runStepPropertyValues)
                .httpToJmsChannelUrl(httpToJmsChannelUrl)
                .build();

            String messageProcessingLogId = messageAdapterFactory.getMessageAdapter(senderMetadata.getComponentType())
                .sendMessage(messageSendingContext)
                .getMessageProcessingLogId();

            // The run is read again after sending, so the update builds on the row whose status
            // was set earlier.
            MessageRun messageRun =
                messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setExternalMessageId(messageProcessingLogId);
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
            messageRun.serializeAdditionalData();

            messageRunDao.update(messageRun, batchMode);
        } catch (IFlowIsNotDeployedException ex) {
            log.error("IFlow hasn't been deployed yet");
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, "IFlow is not started yet", false);
            throw ex;
        } catch (CpiMessageProcessingException ex) {
            // The full stack trace is embedded in the stored error message, not just the exception
            // text.
            String errorMessage = String.format("Error occurred while sending message %s for test run %s: %s", inboundMessageId, testRunId, ExceptionUtils.getStackTrace(ex));

            MessageRun messageRun =
                messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
            messageRun.setErrorMessage(errorMessage);

            // A non-empty log id means the flow received and processed the message but failed, so
            // the run gets MESSAGE_FAILED and that id. Without an id, the run gets
            // SENT_WITH_ERROR.
            if (!StringUtils.isEmpty(ex.getMessageProcessingLogId())) {
                log.warn(errorMessage, ex);
                messageRun.setExternalMessageId(ex.getMessageProcessingLogId());
                messageRun.setRunStatus(MessageRunStatus.MESSAGE_FAILED);
            } else {
                log.error(errorMessage, ex);
                messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
            }

            // The correlation id is always set in this branch, since the processing error can only
            // come from the send after the id was built.
            messageRun.getDeserializedAdditionalData().setCorrelationId(correlationIdHeader);
            messageRun.serializeAdditionalData();

            messageRunDao.update(messageRun, batchMode);
        } catch (Exception ex) {
            // Here the correlation id may be null if the failure happened before it was built, for
            // example in the payload lookup or the deployment check.
            logErrorAndUpdateMessageRun(inboundMessageId, testRunId, ex, correlationIdHeader, batchMode);
        }
    }

    /**
     * Returns normally only when the runtime artifact status is STARTED. It throws
     * IFlowIsNotDeployedException while deployment is still under way, and ApplicationException
     * when the deployment task or the artifact has failed.
     */
    private void checkIFlowDeployment(String targetIFlowName, String taskId, Agent agent, String runtimeLocationId) {

        RequestContext requestContext =
            requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        // A null task id means there is no deployment task to check, so only the artifact status
        // below decides.
        if (taskId != null) {
            String deployStatus = cpiIntegrationFlowClient.checkDeploymentStatus(requestContext, taskId);
            // DEPLOYING means wait, SUCCESS falls through to the artifact check, and any other
            // value, including null, counts as a failed deployment.
            if ("DEPLOYING".equals(deployStatus)) {
                throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
            } else if (!"SUCCESS".equals(deployStatus)) {
                throw new ApplicationException(String.format("Deployment of IFlow %s has failed", targetIFlowName));
            }
        }

        IntegrationContent integrationContent = cpiRuntimeArtifactService.getRuntimeArtifact(targetIFlowName, requestContext);

        String integrationRuntimeArtifactStatus = integrationContent.getStatus();

        if ("ERROR".equals(integrationRuntimeArtifactStatus)) {
            // The wording depends on whether a deployment task was tracked: with a task, ERROR
            // means that deployment failed. Without one, it is the flow's current runtime status.
            String errorMessage = taskId != null ?
                "Deployment of IFlow %s has failed".formatted(targetIFlowName) :
                "IFlow %s has runtime status ERROR. Messages will not be sent".formatted(targetIFlowName);
            throw new ApplicationException(errorMessage);
        } else if (!"STARTED".equals(integrationRuntimeArtifactStatus)) {
            throw new IFlowIsNotDeployedException(String.format("Deployment of IFlow %s hasn't been finished yet", targetIFlowName));
        }
    }

}
