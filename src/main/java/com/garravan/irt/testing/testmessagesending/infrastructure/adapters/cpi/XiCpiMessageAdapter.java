/*
 * Sends a stored XI test message to a CPI tenant. The payload is decoded as UTF-8, its first
 * message id is replaced with a fresh prefixed id, and its hop list is removed. The edited payload
 * is then posted to a URL built from the iflmap base and the sender path, with a multipart/related
 * content type computed from it. The inherited sendHttpRequest receives a rebuilt request context
 * whose fifth additional-properties argument is forced to true.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi.MultipartRelatedContentTypeHeaderBuilder;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.utils.xi.XiPayloadTransformer;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class XiCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter  {

    /**
     * Followed by an uppercase random UUID, so each send carries a new id even when the same
     * stored payload is reused.
     */
    private static final String TEST_MESSAGE_ID_PREFIX = "garravan-xi-test-";

    public XiCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {

        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        String messagePayload = new String(messageSendingContext.getMessagePayload(), StandardCharsets.UTF_8);

        // The id is replaced before the hop list is removed, and both edits work on the decoded
        // string.
        messagePayload = XiPayloadTransformer.replaceFirstMessageId(messagePayload, TEST_MESSAGE_ID_PREFIX + UUID.randomUUID().toString().toUpperCase());
        messagePayload = XiPayloadTransformer.removeHopList(messagePayload);

        // For an iflmap URL B and a sender path "/p", this gives "B/cxf/p".
        String url = String.format("%s/cxf%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getSenderMetadata().getUrl());

        HttpHeaders headers = new HttpHeaders(messageSendingContext.getHttpHeaders());

        // Built from the already-transformed payload, so it must come after both edits.
        headers.set("Content-Type", MultipartRelatedContentTypeHeaderBuilder.buildMultipartRelatedContentType(messagePayload));
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload.getBytes(StandardCharsets.UTF_8), headers);

        // Throws if the context has no additional properties, because their getters are called
        // below.
        MessageSendingAdditionalProperties oldMessageSendingAdditionalProperties = messageSendingContext.getRequestContext().getMessageSendingAdditionalProperties();
        // The first four values are copied unchanged and only the final constructor argument is
        // set to true.
        RequestContext requestContext = messageSendingContext.getRequestContext().toBuilder()
            .messageSendingAdditionalProperties(
                new MessageSendingAdditionalProperties(
                    oldMessageSendingAdditionalProperties.getAuthenticationType(),
                    oldMessageSendingAdditionalProperties.getOauthUrl(),
                    oldMessageSendingAdditionalProperties.getRestTemplateWrapperKey(),
                    oldMessageSendingAdditionalProperties.isCsrfProtected(),
                    true
                )
            )
            .build();

        return sendHttpRequest(
            requestContext,
            request,
            url,
            HttpMethod.POST,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }
}
