/*
 * Builds one POST from the sending context and hands it to the inherited sendHttpRequest, together
 * with the context's request context, message sender factory and error-handling flag. Before that,
 * the payload goes through the inherited envelope check with UTF-8 as its charset.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Sends a message to the SOAP or IDoc sender endpoint of the tested IFlow under
 * <iflmapUrl>/cxf<sender url>, wrapped into a SOAP envelope when it is not one yet.
 */
@Slf4j
@Component
public class SoapCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    public SoapCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        byte[] messagePayload = wrapToSoapEnvelopIfNecessary(messageSendingContext.getMessagePayload(), StandardCharsets.UTF_8.name());
        HttpHeaders httpHeaders = new HttpHeaders(messageSendingContext.getHttpHeaders());
        // A content type already set by the caller is kept; text/xml is only the fallback.
        if (httpHeaders.getContentType() == null) {
            httpHeaders.setContentType(MediaType.TEXT_XML);
        }
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, httpHeaders);
        String url = String.format("%s/cxf%s", messageSendingContext.getIflmapUrl(), messageSendingContext.getSenderMetadata().getUrl());

        return sendHttpRequest(
            messageSendingContext.getRequestContext(),
            request,
            url,
            HttpMethod.POST,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }
}
