/*
 * Runs send-message requests against an agent's integration flow, either as a live run built from
 * ad-hoc request data or as a run of a stored request looked up by id. Both paths load the
 * integration object and its agent and reject production-system agents. Both can switch the flow
 * to trace log level before sending, then delegate to the IFLOW sender adapter. A live run returns
 * a result DTO built from the response, while a stored run copies the response details into the
 * request's additional data and passes it to the management service for update.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;
import com.garravan.irt.testing.messagesending.application.factory.SendMessageRequestAdapterFactory;
import com.garravan.irt.testing.messagesending.application.mapper.SendMessageRequestApplicationMapstructMapper;
import com.garravan.irt.testing.messagesending.application.validator.SendMessageRequestValidator;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;
import com.garravan.irt.testingtool.SendMessageRequestSenderServiceFacade;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class SendMessageRequestSenderService implements SendMessageRequestSenderServiceFacade {

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationObjectDao integrationObjectDao;
    private final SendMessageRequestAdapterFactory sendMessageRequestAdapterFactory;
    private final SendMessageRequestValidator sendMessageRequestValidator;
    private final SendMessageRequestSearchService sendMessageRequestSearchService;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final EdgeIntegrationCellService edgeIntegrationCellService;

    /**
     * Always uses the IFLOW adapter, a request context created from the agent, and batch mode off.
     */
    public MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent) {
        log.debug("#sendMessage(SendMessageRequest sendMessageRequest): {}", sendMessageRequest);
        boolean batchMode = false;

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        SendMessageRequestSender sendMessageRequestSender = sendMessageRequestAdapterFactory.getMessageSenderAdapter(
            IntegrationObjectType.IFLOW
        );

        return sendMessageRequestSender.sendMessage(sendMessageRequest, agent, requestContext, false);
    }

    /**
     * The mapper runs first because the blob entry is keyed by the id and name it produces. The
     * organization id is set separately because the live run request does not supply it to the
     * mapper.
     */
    private SendMessageRequest mapToSendMessageRequest(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest, String organizationId) {
        SendMessageRequest sendMessageRequest = SendMessageRequestApplicationMapstructMapper.INSTANCE.transformSendMessageRequestRequest(sendMessageRequestLiveRunRequest);
        sendMessageRequest.setOrganizationId(organizationId);
        sendMessageRequest.setRequestPayload(
            sendMessageRequestManagementService.createBlobStoreEntry(
                sendMessageRequestLiveRunRequest.getRequestBody(),
                sendMessageRequest.getId(),
                sendMessageRequest.getName(),
                organizationId
            )
        );
        return sendMessageRequest;
    }

    /**
     * Both validations run before mapping, so an invalid request or a production agent is rejected
     * before any blob entry is created.
     */
    public SendMessageRequestLiveRunResult sendMessage(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest,
                                                       boolean isForRecording,
                                                       String organizationId) {
        log.debug("#sendMessage: sendMessageRequestRunRequest={}, isForRecording={}, organizationId={}", sendMessageRequestLiveRunRequest, isForRecording, organizationId);

        // The integration object is loaded by id alone; the organization id is applied only to the
        // mapped request and the trace-level lookup.
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectById(sendMessageRequestLiveRunRequest.getIntegrationObjectId());
        Agent agent = agentDao.getById(integrationObject.getAgentId());

        sendMessageRequestValidator.validateSendMessageRequest(sendMessageRequestLiveRunRequest);
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(agent.getDeserializedAdditionalData().isProductionSystem());

        SendMessageRequest sendMessageRequest = mapToSendMessageRequest(sendMessageRequestLiveRunRequest, organizationId);

        // Trace level is set before the send so that the run itself is traced.
        if (isForRecording) {
            setTraceLogLevelForIflowsIfRecording(sendMessageRequest, organizationId);
        }

        MessageSendingResult messageSendingResult = sendMessage(sendMessageRequest, agent);
        // The correlation id is read back from the request, where CpiFlowSendMessageRequestSender
        // stored it during the send.
        return prepareSendMessageRequestLiveRunResult(
            messageSendingResult,
            sendMessageRequest.getDeserializedAdditionalData().getCorrelationId()
        );
    }

    /**
     * Loads the stored request within the organization, sends it, and persists the outcome. Unlike
     * the live run, only the production-system check is applied here.
     */
    public SendMessageRequest sendMessageBySendMessageRequestId(String id, boolean isForRecording, String organizationId) {
        log.debug("#sendMessageBySendMessageRequestId: id={}, isForRecording={},  organizationId={}", id, isForRecording, organizationId);

        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(id, organizationId);
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectById(sendMessageRequest.getIntegrationObjectId());
        Agent agent = agentDao.getById(integrationObject.getAgentId());

        sendMessageRequestValidator.validateIfAgentIsProductionSystem(agent.getDeserializedAdditionalData().isProductionSystem());

        if (isForRecording) {
            setTraceLogLevelForIflowsIfRecording(sendMessageRequest, organizationId);
        }

        MessageSendingResult messageSendingResult = sendMessage(sendMessageRequest, agent);

        // The status code is stored as its toString form, and the same form is used in the live
        // run result.
        sendMessageRequest.getDeserializedAdditionalData().setResponseStatus(messageSendingResult.getResponseEntity().getStatusCode().toString());
        sendMessageRequest.getDeserializedAdditionalData().setExecutionUrl(messageSendingResult.getUrl());
        // The response time is the first value of the response's "date" header, parsed with the
        // Date(String) constructor.
        sendMessageRequest.getDeserializedAdditionalData().setResponseTimeExecution(new Date(messageSendingResult.getResponseEntity().getHeaders().get("date").get(0)));
        // Response headers are stored in converted form: single values become a String, and other
        // values stay as a List.
        sendMessageRequest.getDeserializedAdditionalData().setResponseHeaders(convertHttpHeaders(messageSendingResult.getResponseEntity().getHeaders()));
        sendMessageRequest.getDeserializedAdditionalData().setMessageProcessingLogId(messageSendingResult.getMessageProcessingLogId());

        // The management service receives both the raw result and the request with its updated
        // additional data.
        return sendMessageRequestManagementService.updateSendMessageRequestBasedOnMessageSendingResult(messageSendingResult, sendMessageRequest);
    }

    /**
     * Reloads the integration object with the organization scope, finds its agent, and resolves
     * the flow's runtime location through that agent's context. It then asks Cloud Integration to
     * set trace level for that single flow at that location.
     */
    private void setTraceLogLevelForIflowsIfRecording(SendMessageRequest sendMessageRequest, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(
            sendMessageRequest.getIntegrationObjectId(),
            organizationId
        );
        Agent agent = agentDao.getById(integrationObject.getAgentId());

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(
            integrationObject.getCpiIntegrationObjectData().getTechnicalName(),
            requestContext
        );

        // A new request context is created for this call instead of reusing the one built for the
        // runtime lookup.
        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
            requestContextCreationService.createRequestContext(agent),
            List.of(new IFlowRuntimeData(integrationObject.getCpiIntegrationObjectData().getTechnicalName(), runtimeLocationId))
        );
    }

    /**
     * Copies headers, URL, status, correlation id, log id and the "date"-derived time from the
     * response. The body is cast to String and copied only when it is non-null.
     */
    private SendMessageRequestLiveRunResult prepareSendMessageRequestLiveRunResult(MessageSendingResult source, String correlationId) {
        SendMessageRequestLiveRunResult sendMessageRequestLiveRunResult = new SendMessageRequestLiveRunResult();
        sendMessageRequestLiveRunResult.setResponseHeaders(Header.fromMap(convertHttpHeaders(source.getResponseEntity().getHeaders())));
        sendMessageRequestLiveRunResult.setExecutionUrl(source.getUrl());
        sendMessageRequestLiveRunResult.setResponseStatus(source.getResponseEntity().getStatusCode().toString());
        sendMessageRequestLiveRunResult.setCorrelationId(correlationId);
        sendMessageRequestLiveRunResult.setMessageProcessingLogId(source.getMessageProcessingLogId());
        sendMessageRequestLiveRunResult.setResponseTimeExecution(new Date(source.getResponseEntity().getHeaders().get("date").get(0)));
        if (source.getResponseEntity().getBody() != null) {
            sendMessageRequestLiveRunResult.setResponseBody((String) source.getResponseEntity().getBody());
        }
        return sendMessageRequestLiveRunResult;
    }

    /**
     * A header with exactly one value is flattened to that String, and any other value is kept as
     * its List. For example, Content-Type [application/json] becomes "application/json", while
     * Set-Cookie [a, b] stays a two-element list. The result is a plain HashMap, so name lookups
     * on it are case-sensitive.
     */
    private Map<String, Object> convertHttpHeaders(HttpHeaders headers) {
        Map<String, Object> headersMap = new HashMap<>();
        headers.forEach((headerName, headerValue) -> {
            if (headerValue != null && headerValue.size() == 1) {
                headersMap.put(headerName, headerValue.get(0));
            } else {
                headersMap.put(headerName, headerValue);
            }
        });
        return headersMap;
    }
}
