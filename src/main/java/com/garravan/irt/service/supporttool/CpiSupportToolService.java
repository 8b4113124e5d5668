/*
 * Resends the stored CPI message behind an alert to the sender endpoint of its integration flow,
 * and keeps the retry count of scheduled reprocess records. reprocessMessage collects the alerts
 * of a reprocess record's correlation id and keeps those in CAN_BE_SENT_AGAIN state. It resends
 * the first through resendMessage, then deletes the record or raises its retry count.
 * resendMessage rebuilds body and headers from the compressed IRTSAVE attachment, finds the sender
 * adapter in the tracked iFlow's stored payload, wraps the body for that adapter, posts it via
 * executeRequest and marks the alert WAS_SENT_AGAIN. executeRequest turns the HTTP reply,
 * including non-4xx error statuses, into a response object.
 */
package com.garravan.irt.service.supporttool;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertReprocessingState;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.service.supporttool.dto.ResendCpiMessageResponse;
import com.garravan.irt.testing.scenariopreparation.cpi.CpiTestScenarioManagementService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.HttpStatusCodeException;

@Slf4j
@Service
public class CpiSupportToolService {

    private final AlertMapper alertMapper;
    private final AgentMapper agentMapper;
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final ReprocessMapper reprocessMapper;
    private final AlertSearchService alertSearchService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final HttpMessageSender httpMessageSender;
    private final String httpToDirectChannelUrl;
    private final String httpToJmsChannelUrl;
    private final RequestContextCreationService requestContextCreationService;

    public CpiSupportToolService(
        AlertMapper alertMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        AgentMapper agentMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        ReprocessMapper reprocessMapper,
        AlertSearchService alertSearchService,
        CpiTestScenarioManagementService cpiTestScenarioManagementService,
        HttpMessageSender httpMessageSender,
        @Value("${irt.http-to-direct-channel-url:/IRT/HTTPtoProcessDirect}")
        String httpToDirectChannelUrl,
        @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}")
        String httpToJmsChannelUrl,
        RequestContextCreationService requestContextCreationService
    ) {
        this.alertMapper = alertMapper;
        this.blobStoreEntryMapper = blobStoreEntryMapper;
        this.agentMapper = agentMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.reprocessMapper = reprocessMapper;
        this.alertSearchService = alertSearchService;
        this.cpiTestScenarioManagementService = cpiTestScenarioManagementService;
        this.httpMessageSender = httpMessageSender;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * REQUIRES_NEW gives each reprocess record its own transaction, so its delete or retry update
     * commits apart from the caller's transaction. resendMessage is called through this, so its
     * alert update shares that transaction.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void reprocessMessage(Agent agent, Reprocess reprocess) {
        // Resends only while retries are below the maximum; with a maximum of 3, a record is tried
        // at retries 0, 1 and 2 and deleted by the else branch at 3.
        if (reprocess.getRetries() < reprocess.getMaxReprocessRetries()) {
            AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(agent.getOrganizationId());
            alertSearchCriteria.setCorrelationId(reprocess.getCorrelationId());
            List<Alert> alerts = alertMapper.searchByCriteria(alertSearchCriteria);

            // The alert whose own id is the correlation id is looked up separately and appended,
            // so the root alert is weighed together with the alerts that carry the correlation id.
            Alert rootAlert = alertMapper.getByIdAndOrganizationId(reprocess.getCorrelationId(), agent.getOrganizationId());
            if (rootAlert != null) {
                alerts.add(rootAlert);
            }

            // With no alert at all for the correlation id the record can never lead to a resend,
            // so it is removed.
            if (CollectionUtils.isEmpty(alerts)) {
                log.debug("deleting reprocess object {} because there is no alerts with corresponding correlationId", reprocess);
                reprocessMapper.deleteById(reprocess.getId());
                return;
            }

            // Filters the list in place. When nothing is resendable, the record is left as it is
            // and its retries are not raised, so a later run sees it again.
            CollectionUtils.filter(alerts, alert -> AlertReprocessingState.CAN_BE_SENT_AGAIN.equals(alert.getReprocessingState()));
            if (CollectionUtils.isEmpty(alerts)) {
                log.debug("Alerts with correlationId {} having status 'CAN_BE_SENT_AGAIN' were not found", reprocess.getCorrelationId());
                return;
            }

            try {
                // Only the first remaining alert is resent. resendMessage checks the state again
                // and may throw, which lands in the catch below.
                ResendCpiMessageResponse resendCpiMessageResponse = this.resendMessage(alerts.get(0).getId(), agent.getOrganizationId());
                // A custom error message marks a condition that a retry cannot change (no sender
                // metadata, unsupported component type), so the record is dropped instead of
                // counted.
                if (resendCpiMessageResponse.getCustomErrorMessage() != null) {
                    log.debug("deleting reprocess object because of the reason: {}", resendCpiMessageResponse.getCustomErrorMessage());
                    reprocessMapper.deleteById(reprocess.getId());
                } else {
                    // A successful send also raises retries, so the record stays until the maximum
                    // is reached or the alerts leave CAN_BE_SENT_AGAIN.
                    reprocess.setRetries(reprocess.getRetries() + 1);
                    reprocessMapper.update(reprocess);
                    log.debug("Message was sent again. Reprocess finished for {}", reprocess);
                }
            } catch (Exception ex) {
                // Any exception, including ApplicationException from resendMessage and a rethrown
                // 4xx, counts as one used attempt; it is logged and swallowed.
                log.error(String.format("Cannot resend message %s: ", reprocess.toString()), ex);
                reprocess.setRetries(reprocess.getRetries() + 1);
                reprocessMapper.update(reprocess);
                log.debug("reprocess finished for {}", reprocess);
            }
        } else {
            log.debug("deleting reprocess object {} because there were already {} attempts", reprocess, reprocess.getRetries());
            reprocessMapper.deleteById(reprocess.getId());
        }
    }

    /**
     * Throws ApplicationException when the alert is not CAN_BE_SENT_AGAIN, when there is not
     * exactly one matching tracked object, or when no restart attachment exists. It returns a
     * response with a custom error message, and leaves the alert state unchanged, when no sender
     * metadata is found or the component type is unsupported.
     */
    public ResendCpiMessageResponse resendMessage(String alertId, String organizationId) throws Exception {
        log.debug("#resendMessage(String alertId, String organizationId): {}, {}", alertId, organizationId);
        ResendCpiMessageResponse resendCpiMessageResponse = new ResendCpiMessageResponse();
        Alert alert = alertSearchService.getAlertById(alertId, organizationId, false);

        if (!AlertReprocessingState.CAN_BE_SENT_AGAIN.equals(alert.getReprocessingState())) {
            throw new ApplicationException(
                String.format(
                    "Alert has processingState %s so it is impossible to send the message again",
                    alert.getReprocessingState()
                )
            );
        }

        // The agent comes from the alert's additional data, not from the caller, and decides the
        // target host, port and request context.
        Agent agent = agentMapper.getById(alert.getDeserializedAdditionalData().getAgentId());

        // Assumes CPI alert metadata; any other metadata type fails this cast with
        // ClassCastException.
        CpiAlertMetadata alertMetadata = (CpiAlertMetadata) alert.getConcreteAlertMetadata();
        String integrationFlowName = alertMetadata.getScenarioMetadata().getIntegrationFlowName();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        // Restricts the search to the newest, not deleted tracked object of this agent whose name
        // equals the iFlow name; the two checks below require exactly one hit.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(integrationFlowName));
        List<TrackedObject> trackedObjects = trackedObjectsMapper.searchByCriteria(trackedObjectSearchCriteria);

        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                String.format(
                    "Cannot find the latest not deleted Tracked Object with name %s",
                    integrationFlowName
                )
            );
        }

        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(
                String.format(
                    "Found %d latest not deleted Tracked Objects with name %s, but only 1 was expected",
                    CollectionUtils.size(trackedObjects),
                    integrationFlowName
                )
            );
        }

        TrackedObject trackedObject = trackedObjects.get(0);

        if (alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId() == null) {
            throw new ApplicationException("This alert doesn't have 'IRTSAVE' attachment. So it is impossible to resend a message");
        }
        BlobStoreEntry irtSaveStoreEntry = blobStoreEntryMapper.getByIdAndOrganizationId(
            alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId(),
            alert.getOrganizationId()
        );
        // The entry is decompressed in place before its payload is read as a JSON object of string
        // values. The "body" value is Base64 and is decoded as UTF-8, so a missing "body" makes
        // the decoder throw NullPointerException.
        irtSaveStoreEntry.decompress();
        Map<String, String> irtSaveAttachmentMap = new ObjectMapper().readValue(irtSaveStoreEntry.getPayload(), Map.class);
        String bodyBase64 = irtSaveAttachmentMap.get("body");
        String decodedBody = new String(Base64.getDecoder().decode(bodyBase64), StandardCharsets.UTF_8);

        HttpHeaders httpHeaders = new HttpHeaders();
        /*
            process headers of irt save attachment and add them to the request headers which will be sent to CPI IFlow
         */
        for (Map.Entry<String, String> entry : irtSaveAttachmentMap.entrySet()) {
            String key = entry.getKey();
            // Body and script entries are not headers, and Camel and SAP_ entries are runtime
            // headers of the original run. SAP_MplCorrelationId is let through, but the value set
            // below replaces it.
            if (
                    key.equals("body") ||
                    key.equals("functionName") ||
                    key.equals("scriptFile") ||
                    key.equals("scriptFileType") ||
                    key.startsWith("Camel") ||
                    (key.startsWith("SAP_") && !key.equals("SAP_MplCorrelationId"))
            ) {
                continue;
            }
            // Every remaining attachment entry becomes a request header; map keys are unique, so
            // add puts in one value per name.
            httpHeaders.add(key, entry.getValue());
        }

        // The root alert is fetched by correlation id without an organization filter. If none is
        // found, the alert's own id is used, so the header always names a chain root or this
        // alert.
        Alert rootAlert = alertMapper.getById(alert.getCorrelationId());
        httpHeaders.set("SAP_MplCorrelationId", Objects.requireNonNullElse(rootAlert, alert).getId());

        /*
            get stored payload of the tracked iFlow and take sender metadata from it
         */
        BlobStoreEntry payload = blobStoreEntryMapper.getById(trackedObject.getPayloadId());
        // The tracked object's stored iFlow payload is decompressed in place. The parser fills
        // senderMetadataList as an out-parameter, and the extra fresh list passed last is not read
        // afterwards.
        payload.decompress();
        List<SenderMetadata> senderMetadataList = new ArrayList<>();
        cpiTestScenarioManagementService.parseAndCheckSenderSideInTheSourceIFlow(
            payload.getPayload(),
            trackedObject.getName(),
            senderMetadataList,
            new ArrayList<>()
        );
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            resendCpiMessageResponse.setCustomErrorMessage(String.format("Cannot find senderMetadata for Tracked Object %s", trackedObject.getName()));
            return resendCpiMessageResponse;
        }
        // Base address of the agent's message processing runtime, from its protocol, message
        // processing host and port; each case below appends an adapter path to it.
        String iflmapUrl = Agent.buildUrl(
            agent.getProtocol(),
            agent.getDeserializedAdditionalData().getMessageProcessingHost(),
            agent.getPort()
        );

        // Only the first sender found is used; its CSRF flag decides how the request context for
        // the call is built.
        SenderMetadata senderMetadata = senderMetadataList.get(0);
        boolean csrfProtected = senderMetadata.isCsrfProtected();

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, csrfProtected);

        // SOAP and IDOC post an envelope to "/cxf" plus the sender path; HTTPS posts the raw body
        // to "/http" plus the sender path. ProcessDirect and JMS post to a fixed helper channel
        // and pass the real address in a header. With base X and sender path "/orders", SOAP posts
        // to X/cxf/orders and HTTPS to X/http/orders.
        switch (senderMetadata.getComponentType()) {
            case "SOAP": {
                String url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());
                // The decoded body is placed unescaped inside soapenv:Body, so it must already be
                // XML that fits in a SOAP body.
                String requestBody = String.format(
                        "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">\n\t<soapenv:Body>\n%s\t</soapenv:Body>\n</soapenv:Envelope>",
                        decodedBody
                );
                HttpEntity<byte[]> request = new HttpEntity<>(requestBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, requestContext, request);
                break;
            }
            case "IDOC": {
                String url = String.format("%s/cxf%s", iflmapUrl, senderMetadata.getUrl());

                // The message id header is sent only when the attachment holds SapMessageIdEx; its
                // value is lowercased and prefixed with "uuid:". Otherwise the Header element
                // stays empty.
                String messageIdHeader = "";
                if (irtSaveAttachmentMap.containsKey("SapMessageIdEx")) {
                    messageIdHeader = String.format(
                            "\t\t<msgID:messageId xmlns:msgID=\"http://www.sap.com/webas/640/soap/features/messageId/\">uuid:%s</msgID:messageId>%n",
                            irtSaveAttachmentMap.get("SapMessageIdEx").toLowerCase()
                    );
                }

                String requestBody = String.format(
                        "<soap-env:Envelope xmlns:soap-env=\"http://schemas.xmlsoap.org/soap/envelope/\">%n\t<soap-env:Header>%n%s\t</soap-env:Header>%n\t<soap-env:Body>%n%s\t</soap-env:Body>%n</soap-env:Envelope>",
                        messageIdHeader,
                        decodedBody
                );
                HttpEntity<byte[]> request = new HttpEntity<>(requestBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, requestContext, request);
                break;
            }
            case "HTTPS": {
                String url = String.format("%s/http%s", iflmapUrl, senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, requestContext, request);
                break;
            }
            case "ProcessDirect": {
                // The helper channel reads the ProcessDirect address from the "directuri" header,
                // and the body is sent unchanged.
                String url = String.format("%s/http%s", iflmapUrl, httpToDirectChannelUrl);
                httpHeaders.add("directuri", senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, requestContext, request);
                break;
            }
            case "JMS": {
                String url = String.format("%s/http%s", iflmapUrl, httpToJmsChannelUrl);
                // The JMS sender's address travels in the "jms" header to the HTTP-to-JMS helper
                // channel.
                httpHeaders.add("jms", senderMetadata.getUrl());
                HttpEntity<byte[]> request = new HttpEntity<>(decodedBody.getBytes(StandardCharsets.UTF_8), httpHeaders);
                resendCpiMessageResponse = executeRequest(url, requestContext, request);
                break;
            }
            default: {
                // Unsupported adapter types return before any request is made, so the alert stays
                // CAN_BE_SENT_AGAIN.
                resendCpiMessageResponse.setCustomErrorMessage(
                        String.format(
                                "It is not possible to resend a message for ComponentType %s",
                                senderMetadata.getComponentType()
                        )
                );
                return resendCpiMessageResponse;
            }
        }

        // Reached only after executeRequest returned, which includes non-4xx error statuses; a
        // rethrown 4xx skips this, and the alert stays resendable.
        alert.setReprocessingState(AlertReprocessingState.WAS_SENT_AGAIN);
        alertMapper.update(alert);

        return resendCpiMessageResponse;
    }

    /**
     * Always posts with HTTP POST through the shared sender. A reply with a non-4xx error status
     * is treated like a normal reply, and its headers, body and status are copied in the same way.
     */
    private ResendCpiMessageResponse executeRequest(String url, RequestContext requestContext, HttpEntity<byte[]> request) {
        ResendCpiMessageResponse resendCpiMessageResponse = new ResendCpiMessageResponse();
        HttpHeaders responseHeaders;
        String responseBody;
        HttpStatusCode httpStatus;

        try {
            ResponseEntity<String> responseEntity = httpMessageSender.sendMessage(requestContext, url, HttpMethod.POST, request);
            responseHeaders = responseEntity.getHeaders();
            responseBody = responseEntity.getBody();
            httpStatus = responseEntity.getStatusCode();
        } catch (HttpStatusCodeException ex) {
            // client errors are rethrown, other error statuses are taken as the iFlow's response
            if (ex.getStatusCode().is4xxClientError()) {
                throw ex;
            }
            responseHeaders = ex.getResponseHeaders();
            responseBody = ex.getResponseBodyAsString();
            httpStatus = ex.getStatusCode();
        }

        resendCpiMessageResponse.setBody(responseBody);
        // The correlation id and message processing log id are read from the reply headers and are
        // null when the iFlow does not return them.
        resendCpiMessageResponse.setCorrelationId(responseHeaders.getFirst("SAP_MplCorrelationId"));
        resendCpiMessageResponse.setMessageProcessingLogId(responseHeaders.getFirst("SAP_MessageProcessingLogID"));
        resendCpiMessageResponse.setHttpStatus(httpStatus);
        return resendCpiMessageResponse;
    }
}
