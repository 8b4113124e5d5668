package com.garravan.irt.testing.messagehandler;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Stores the response of an API proxy call as the result of the test run for the sent inbound
 * message; the response takes the place of the outbound message of the inbound message's group.
 * A call that the proxy itself reports is recorded, as the inbound (request) and outbound
 * (response) message of one group, by each started recording of the proxy that still needs one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementMessageHandler {

    private final ReceivedMessagePersistenceService receivedMessagePersistenceService;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;

    public HandleMessageResult handleMessage(ApiManagementReceivedMessage receivedMessage, String organizationId) {
        if (ReceivedMessageType.RECORDED_MESSAGE.equals(receivedMessage.getType())) {
            try {
                return recordMessage(receivedMessage, organizationId);
            } catch (Exception ex) {
                log.error("Couldn't record call of API proxy {}: {}", receivedMessage.getApiProxyName(), ex.getMessage(), ex);
                return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
            }
        }
        TestRun testRun = receivedMessage.getTestRun();
        Message inboundMessage = receivedMessage.getInboundMessage();
        try {
            Message response = Message.copyMessage(inboundMessage);
            response.setId(null);
            response.setOrganizationId(organizationId);
            response.setDirection(Direction.OUTBOUND);
            response.setExternalId(UUID.randomUUID().toString());
            response.serializeAdditionalData();
            TestRunResult testRunResult = receivedMessagePersistenceService.storeTestRunResult(
                testRun.getId(),
                inboundMessage.getId(),
                response,
                // expected results of API proxies carry no step data, so their hash is the one of empty data
                Message.buildHashFromAdditionalData(new Message.AdditionalData()),
                receivedMessage.getPayload(),
                false,
                null
            );
            log.debug("API proxy response for inbound message {} is stored as test run result {}", inboundMessage.getId(), testRunResult.getId());
            return HandleMessageResult.successful(null);
        } catch (Exception ex) {
            log.error("Couldn't handle API proxy response of test run {}: {}", testRun.getId(), ex.getMessage(), ex);
            return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * The organization is the agent's; a given organizationId must be that one. A call that no
     * started recording waits for is not stored.
     */
    private HandleMessageResult recordMessage(ApiManagementReceivedMessage receivedMessage, String organizationId) {
        Agent agent = receivedMessage.getAgentId() != null ? agentDao.getById(receivedMessage.getAgentId(), false) : null;
        if (agent == null || !Platform.API_MANAGEMENT.equals(agent.getPlatform())
            || (organizationId != null && !organizationId.equals(agent.getOrganizationId()))) {
            throw new ApplicationException(String.format("API Management system with id %s was not found", receivedMessage.getAgentId()));
        }
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.API_PROXY);
        integrationObjectSearchCriteria.setIntegrationObjectHashes(Collections.singletonList(CpiIntegrationObjectData.buildHash(receivedMessage.getApiProxyName())));
        integrationObjectSearchCriteria.setDeleted(false);
        IntegrationObject apiProxy = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, false).stream()
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("API proxy %s of %s was not found", receivedMessage.getApiProxyName(), agent.getSystemId())));

        RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(agent.getOrganizationId());
        recordingRequestSearchCriteria.setRecordingRequestIds(recordingRequestDao.selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agent.getId()));
        List<RecordingRequest> recordingRequests = new ArrayList<>(recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, false).stream()
            .filter(recordingRequest -> apiProxy.getId().equals(recordingRequest.getAgentObjectId()))
            .toList());
        RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId), false));

        Message createdMessage = null;
        for (RecordingRequest recordingRequest : recordingRequests) {
            if (recordingRequest.getReceivedInboundCount() >= recordingRequest.getMessageCount()) {
                continue;
            }
            String groupId = UUID.randomUUID().toString();
            List<RunStepProperty> requestProperties = toProperties(receivedMessage.getRequestHeaders());
            requestProperties.add(exchangeProperty("ApiProxyTestingHttpMethod", receivedMessage.getHttpMethod()));
            requestProperties.add(exchangeProperty("ApiProxyTestingPathSuffix", receivedMessage.getPathSuffix()));
            requestProperties.add(exchangeProperty("ApiProxyTestingQueryString", receivedMessage.getQueryString()));
            createdMessage = receivedMessagePersistenceService.storeRecordedMessage(
                toMessage(recordingRequest, groupId, Direction.INBOUND, requestProperties), receivedMessage.getRequestPayload(), false
            );
            receivedMessagePersistenceService.storeRecordedMessage(
                toMessage(recordingRequest, groupId, Direction.OUTBOUND, toProperties(receivedMessage.getHeaders())), receivedMessage.getPayload(), false
            );
            if (recordingRequest.getReceivedInboundCount() + 1 >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(RecordingStatus.FINISHED);
                recordingRequestDao.update(recordingRequest, false);
            }
            log.debug("Call of API proxy {} is recorded for recording request {}", apiProxy.getTitle(), recordingRequest.getId());
        }
        return HandleMessageResult.successful(createdMessage);
    }

    private static Message toMessage(RecordingRequest recordingRequest, String groupId, Direction direction, List<RunStepProperty> properties) {
        Message message = new Message();
        message.setOrganizationId(recordingRequest.getOrganizationId());
        message.setRecordingRequestId(recordingRequest.getId());
        message.setGroupId(groupId);
        message.setDirection(direction);
        message.setObjectType(IntegrationObjectType.API_PROXY);
        message.setHasConfidentialData(recordingRequest.isHasConfidentialData());
        message.setExternalId(UUID.randomUUID().toString());
        message.setRemoteProcessingDate(new Date());
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.API_MANAGEMENT);
        message.getDeserializedAdditionalData().setSerializedTraceMessageProperties(Message.AdditionalData.serializeTraceMessageProperties(properties));
        return message;
    }

    private static List<RunStepProperty> toProperties(Map<String, String> headers) {
        List<RunStepProperty> properties = new ArrayList<>();
        if (headers != null) {
            headers.forEach((name, value) -> properties.add(property(PropertyType.TRACE_MESSAGE_HEADER, name, value)));
        }
        return properties;
    }

    private static RunStepProperty exchangeProperty(String name, String value) {
        return property(PropertyType.TRACE_MESSAGE_EXCHANGE, name, value);
    }

    private static RunStepProperty property(PropertyType propertyType, String name, String value) {
        RunStepProperty property = new RunStepProperty();
        property.setPropertyType(propertyType);
        property.setName(name);
        property.setValue(value);
        return property;
    }
}
