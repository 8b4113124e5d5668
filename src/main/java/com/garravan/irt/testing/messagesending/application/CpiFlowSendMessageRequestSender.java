/*
 * Sends one stored test message to a Cloud Integration flow endpoint on behalf of an agent.
 * sendMessage first picks the sender metadata that matches the request's URL and adapter type,
 * then replaces its URL with the value returned by the parameter resolver. It then looks up the
 * flow's runtime location, builds the outgoing headers and a request context for that location,
 * and hands everything in a MessageSendingContext to the adapter chosen by adapter technical name.
 * Along the way it writes the correlation id and runtime location id into the request's additional
 * data, where callers can read them after the send.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.testmessagesending.application.cpi.IflmapUrlResolver;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.RequestContextSelector;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class CpiFlowSendMessageRequestSender implements SendMessageRequestSender {

    /**
     * Base path of the HTTP-to-ProcessDirect channel, or "/IRT/HTTPtoProcessDirect" when the
     * property is unset. It is passed unchanged into every MessageSendingContext.
     */
    private final String httpToDirectChannelUrl;
    /**
     * Base path of the HTTP-to-JMS channel, or "/IRT/HTTPtoJMS" when the property is unset. The
     * property key uses "-url" rather than ".url".
     */
    private final String httpToJmsChannelUrl;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    /**
     * Cloud Integration client factory chosen by qualifier. Each send wraps it in a new
     * MessageSenderFactory.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final MessageAdapterFactory messageAdapterFactory;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final IFlowParameterResolverService iFlowParameterResolverService;

    /**
     * Header name matched case-insensitively against caller headers and then set on the outgoing
     * headers.
     */
    private static String SAP_MPL_CORRELATION_ID = "sap_mplcorrelationid";


    public CpiFlowSendMessageRequestSender(
        @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
        @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
        EdgeIntegrationCellService edgeIntegrationCellService,
        RequestContextCreationService requestContextCreationService,
        CpiRuntimeArtifactService cpiRuntimeArtifactService,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
        MessageAdapterFactory messageAdapterFactory,
        IntegrationObjectSearchService integrationObjectSearchService,
        IFlowParameterResolverService iFlowParameterResolverService) {
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.messageAdapterFactory = messageAdapterFactory;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.iFlowParameterResolverService = iFlowParameterResolverService;
    }

    /**
     * batchMode is only forwarded to the parameter resolver and does not otherwise change the send
     * path.
     */
    @Override
    public MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: sendMessageRequest={}, agent={}, requestContext={}, batchMode={}", sendMessageRequest, agent, requestContext, batchMode);

        // Runs before the try block, so its "sender metadata wasn't found" ApplicationException
        // reaches the caller without the "Couldn't send message" prefix.
        SenderMetadata senderMetadata = prepareSenderMetadata(sendMessageRequest);

        // The metadata is matched on the raw request URL, so that lookup must come first. Only
        // then is the metadata URL overwritten with the resolved value for this agent,
        // organization and batch mode.
        senderMetadata.setUrl(
            iFlowParameterResolverService.resolveIFlowParameter(
                senderMetadata.getIFlowTechnicalName(),
                sendMessageRequest.getUrl(),
                agent.getId(),
                sendMessageRequest.getOrganizationId(),
                batchMode
            )
        );

        try {
            // Only the agent context taken from the caller's context is used, and only for the
            // runtime location lookup. The message itself goes out with a separately built testing
            // context.
            RequestContextSelector requestContextSelector = new RequestContextSelector(requestContext);
            /*
                Retrieve Runtime location
             */
            String targetIFlowName = senderMetadata.getIFlowTechnicalName();
            // The runtime location id decides which edge cell settings, iflmap URL and request
            // context are used for the send.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(targetIFlowName, requestContextSelector.getRequestContextForAgent());
            /*
                Init additional data
             */
            HttpHeaders httpHeaders = prepareHeaders(sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders());

            // The correlation id comes from a caller-supplied sap_mplcorrelationid header, matched
            // case-insensitively, or is generated as "garravan|" followed by a random UUID when no
            // such header exists. A non-String header value fails the cast and surfaces as an
            // ApplicationException.
            String sapMplcorrelationid = (String) sendMessageRequest.getDeserializedAdditionalData()
                .getRequestHeaders()
                .entrySet()
                .stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(SAP_MPL_CORRELATION_ID))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("garravan|" + UUID.randomUUID());

            // prepareHeaders already copied any caller-supplied correlation header under its own
            // spelling; set replaces it case-insensitively so the outgoing request carries a
            // single value.
            httpHeaders.set(SAP_MPL_CORRELATION_ID, sapMplcorrelationid);
            // Written back onto the request so that callers can report the correlation id after
            // the send returns.
            sendMessageRequest.getDeserializedAdditionalData().setCorrelationId(sapMplcorrelationid);
            // Stored on the request together with the correlation id.
            sendMessageRequest.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocationId);
            /*
                Init request context
             */
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            // Derived from the edge cell settings for this runtime location, which may be null if
            // the agent has none, together with the agent itself.
            String iflmapUrl = IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agent);

            // Built for the target runtime location and carries the CSRF flag from the matched
            // sender metadata. It is not the requestContext passed in by the caller.
            RequestContext requestContextForTesting = requestContextCreationService.createRequestContext(
                agent,
                edgeIntegrationCellSettings,
                runtimeLocationId,
                senderMetadata.isCsrfProtected()
            );

            // A fresh factory is built for each send and bound to the testing context, so no
            // sender state is shared between runs.
            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(
                httpClientsFactoryForCloudIntegration,
                requestContextForTesting
            );

            // runStepPropertyValues starts as an empty map, and handleHttpError is always true for
            // this path.
            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                .messagePayload(sendMessageRequest.getRequestPayload().getDecompressedPayload())
                .testSystemAgent(agent)
                .requestContext(requestContextForTesting)
                .iflmapUrl(iflmapUrl)
                .httpHeaders(httpHeaders)
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(sendMessageRequest.getRequestPayload())
                .csrfProtected(senderMetadata.isCsrfProtected())
                .messageSenderFactory(messageSenderFactory)
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .requestMethod(sendMessageRequest.getDeserializedAdditionalData().getRequestMethod())
                .runStepPropertyValues(new HashMap<>())
                .httpToJmsChannelUrl(httpToJmsChannelUrl)
                .handleHttpError(true)
                .build();

            // The adapter key is the same technical name that prepareSenderMetadata compared
            // against the metadata's component type.
            return messageAdapterFactory
                .getMessageAdapter(sendMessageRequest.getAdapterType().getTechnicalName())
                .sendMessage(messageSendingContext);

        } catch (Exception ex) {
            // Wraps every failure after the metadata step, including ApplicationException and the
            // ClassCastException from non-String header values. The cause's message is copied into
            // the new message.
            throw new ApplicationException("Couldn't send message to CPI IFlow: " + ex.getMessage(), ex);
        }

    }

    /**
     * Copies each caller header with add, so a header whose name differs only in case becomes a
     * second value of the same header. An empty map gives empty headers, and each value is cast to
     * String.
     */
    private HttpHeaders prepareHeaders(Map<String, Object> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, Object> es : headers.entrySet()) {
            httpHeaders.add(es.getKey(), (String)es.getValue());
        }
        return httpHeaders;
    }

    /**
     * Loads the integration object with its related objects (the third argument is false) and
     * reads the sender metadata list stored under the flow's technical name. It returns the first
     * entry whose URL and component type equal the request's URL and adapter technical name. For
     * example, a request with URL "/orders" and adapter "HTTP" matches metadata with url "/orders"
     * and componentType "HTTP".
     */
    private SenderMetadata prepareSenderMetadata(SendMessageRequest sendMessageRequest) {
        IntegrationObject integrationObjectWithRelatedObjects = integrationObjectSearchService.getIntegrationObjectWithRelatedObjects(
            sendMessageRequest.getIntegrationObjectId(),
            sendMessageRequest.getOrganizationId(),
            false
        );

        // The flow's technical name is the key into the per-flow sender metadata map.
        String technicalName = integrationObjectWithRelatedObjects.getCpiIntegrationObjectData().getTechnicalName();

        List<SenderMetadata> senderMetadataList = integrationObjectWithRelatedObjects
            .getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .getIflowTechnicalNameToSenderMetadataList()
            .get(technicalName);


        // Objects.equals is used, so a null request URL matches only metadata whose URL is also
        // null. When more than one entry matches, the list order decides which one wins.
        return senderMetadataList
            .stream()
            .filter(senderMetadata ->
                Objects.equals(senderMetadata.getUrl(), sendMessageRequest.getUrl()) &&
                    Objects.equals(senderMetadata.getComponentType(), sendMessageRequest.getAdapterType().getTechnicalName())
            ).findFirst()
            .orElseThrow(() -> new ApplicationException(
                String.format(
                    "Sender metadata with url %s and component type %s wasn't found for IFlow %s, please update send message request with the correct endpoint.",
                    sendMessageRequest.getUrl(),
                    sendMessageRequest.getAdapterType().getTechnicalName(),
                    sendMessageRequest.getIntegrationObjectName()
                )
            ));
    }


}
