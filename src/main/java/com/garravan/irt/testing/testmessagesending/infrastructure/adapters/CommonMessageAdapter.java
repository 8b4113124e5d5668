/*
 * Sends HTTP requests through a sender built by a caller-supplied factory and turns the outcome
 * into a MessageSendingResult or a CpiMessageProcessingException, both carrying a
 * message-processing-log id. The id comes from a response header or, failing that, from a
 * correlation-id lookup through messageProcessingLogClient, retried once after a two-second pause.
 * The class also has helpers to pick an HTTP method, render a response as readable text, and wrap
 * a payload in a SOAP envelope. The HTTPS, JMS and ProcessDirect adapters extend this class and
 * route their sends through sendHttpRequest.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.CpiMessageProcessingException;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;

@Slf4j
@Component
public class CommonMessageAdapter {

    /**
     * Used only by getMessageProcessingLogId, to find logs by correlation id when the response has
     * no log-id header.
     */
    private final MessageProcessingLogClient messageProcessingLogClient;

    public CommonMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        this.messageProcessingLogClient = messageProcessingLogClient;
    }

    /**
     * The log id is resolved on every path, so it is present on the success result, on the handled
     * server-error result and on the thrown exception. With handleHttpError true, a 5xx failure
     * becomes a normal result holding that status, headers and body. Any other exception, or a
     * returned non-2xx response, is thrown as CpiMessageProcessingException.
     */
    public MessageSendingResult sendHttpRequest(
        RequestContext requestContext,
        HttpEntity<byte[]> request,
        String url,
        HttpMethod httpMethod,
        MessageSenderFactory messageSenderFactory,
        boolean handleHttpError
    ) {

        // Starts as null so that, if sendMessage throws, the lookup in the catch block gets no
        // response and searches by correlation id only.
        ResponseEntity<String> responseEntity = null;
        try {
            responseEntity = messageSenderFactory.createMessageSender().sendMessage(
                requestContext,
                url,
                httpMethod,
                request
            );
        } catch (Exception ex) {
            // The correlation id is read from the outgoing request's headers, because no response
            // is available when the send throws.
            String messageProcessingLogId = getMessageProcessingLogId(
                responseEntity, requestContext, request.getHeaders().getFirst("SAP_MplCorrelationId"), true
            );
            // HttpServerErrorException covers only 5xx statuses, so 4xx client errors and
            // transport failures fall through to the throw below even when handleHttpError is
            // true.
            if (handleHttpError && ex instanceof HttpServerErrorException httpServerErrorException) {
                return MessageSendingResult.builder()
                    .url(url)
                    .messageProcessingLogId(messageProcessingLogId)
                    .responseEntity(
                        new ResponseEntity(
                            httpServerErrorException.getResponseBodyAsString(),
                            httpServerErrorException.getResponseHeaders(),
                            httpServerErrorException.getStatusCode()
                        )
                    )
                    .build();
            }
            String errorMessage = String.format("Can't send message: %s", ExceptionUtils.getMessage(ex));
            log.warn(errorMessage, ex);
            // The exception carries the log id so the caller can still link the failure to a
            // processing log; the id is null when neither the header nor the lookup finds one.
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        String messageProcessingLogId = getMessageProcessingLogId(
            responseEntity, requestContext, request.getHeaders().getFirst("SAP_MplCorrelationId"), true
        );
        // Covers responses that the sender returned without throwing but with a non-2xx status;
        // the exception message holds the full method, URL, status, headers and body.
        if (!responseEntity.getStatusCode().is2xxSuccessful()) {
            String errorMessage = String.format("Http request:%n%s", buildStringFromResponseEntity(url, httpMethod, responseEntity));
            throw new CpiMessageProcessingException(errorMessage, messageProcessingLogId);
        }
        return MessageSendingResult.builder()
            .url(url)
            .messageProcessingLogId(messageProcessingLogId)
            .responseEntity(responseEntity)
            .build();
    }

    /**
     * Falls back to POST when the property is null or has an empty value; the value is upper-cased
     * first, so "put" gives PUT.
     */
    public HttpMethod defineHttpMethod(RunStepProperty httpMethodProperty) {
        HttpMethod method = HttpMethod.POST;
        if (httpMethodProperty != null && StringUtils.isNotEmpty(httpMethodProperty.getValue())) {
            method = HttpMethod.valueOf(httpMethodProperty.getValue().toUpperCase());
        }
        return method;
    }

    /**
     * Unlike sendHttpRequest, this returns the raw response with no status check and no log-id
     * lookup. The flag chooses between the authenticated and unauthenticated sender call, and any
     * failure is rethrown as ApplicationException with the original cause attached.
     */
    public ResponseEntity<String> sendMessageWithOauthOption(MessageSendingContext messageSendingContext) {
        try {
            if (messageSendingContext.isShouldUseOauth()) {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().sendMessage(
                    messageSendingContext.getRequestContext(),
                    messageSendingContext.getIflmapUrl(),
                    messageSendingContext.getHttpMethod(),
                    messageSendingContext.getRequest()
                );
            } else {
                return messageSendingContext.getMessageSenderFactory().createMessageSender().sendMessageWithoutAuthentication(
                    messageSendingContext.getRequestContext(),
                    messageSendingContext.getIflmapUrl(),
                    messageSendingContext.getHttpMethod(),
                    messageSendingContext.getRequest()
                );
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while sending message: " + ex.getMessage(), ex);
        }
    }

    /**
     * The response header wins when it is present. Otherwise the logs are searched by correlation
     * id. An empty result with retryIfNotFound set waits two seconds and recurses with the flag
     * cleared, so there are at most two lookups. When several logs match, the first one's message
     * GUID is used; null is returned when nothing matches.
     */
    public String getMessageProcessingLogId(
        ResponseEntity<String> responseEntity,
        RequestContext requestContext,
        String correlationId,
        boolean retryIfNotFound
    ) {
        String messageProcessingLogId = null;
        if (responseEntity != null) {
            messageProcessingLogId = responseEntity.getHeaders().getFirst("SAP_MessageProcessingLogID");
        }
        if (messageProcessingLogId == null) {
            List<MessageProcessingLog> messageProcessingLogs = messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(requestContext, correlationId);
            // the log may not be available yet, so look it up once more after a short pause
            if (messageProcessingLogs.isEmpty() && retryIfNotFound) {
                RetryUtils.sleep(2L, TimeUnit.SECONDS);
                return getMessageProcessingLogId(responseEntity, requestContext, correlationId, false);
            }
            if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
                messageProcessingLogId = messageProcessingLogs.get(0).getMessageGuid();
            }
        }
        return messageProcessingLogId;
    }

    /**
     * Layout: a "METHOD url" line, a "Status:" line with the status object and its numeric code, a
     * blank line, one "name: v1, v2" line per header with its values joined by ", ", a blank line,
     * then the body as is.
     */
    public String buildStringFromResponseEntity(String url, HttpMethod httpMethod, ResponseEntity<String> responseEntity) {
        StringBuilder result = new StringBuilder();
        result.append(httpMethod)
            .append(" ")
            .append(url)
            .append(System.lineSeparator())
            .append("Status: ")
            .append(responseEntity.getStatusCode())
            .append(" ")
            .append(responseEntity.getStatusCode().value())
            .append(System.lineSeparator())
            .append("Response headers:")
            .append(System.lineSeparator())
            .append(System.lineSeparator());
        responseEntity.getHeaders()
            .keySet()
            .forEach(headerName -> result.append(headerName).append(": ").append(StringUtils.join(responseEntity.getHeaders().get(headerName), ", ")).append(System.lineSeparator()));
        result.append(System.lineSeparator())
            .append("Response body:")
            .append(System.lineSeparator())
            .append(System.lineSeparator())
            .append(responseEntity.getBody());
        return result.toString();
    }

    /**
     * A payload whose root element has the local name Envelope, in any namespace, is returned
     * unchanged. Anything else is decoded with the given charset and placed inside a SOAP 1.1
     * Header/Body template. A payload that does not parse, or a charset name that is not supported
     * (an IOException), is logged, and the original bytes are returned.
     */
    public byte[] wrapToSoapEnvelopIfNecessary(byte[] messagePayload, String encoding) {
        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element envelopElement = XmlJdom2Utils.getSingleElementByXPath(document, "/*[local-name()='Envelope']")
                .orElse(null);
            if (envelopElement != null) {
                return messagePayload;
            }
            String stringifiedMessagePayload = new String(messagePayload, encoding);
            // Removes only a declaration at the very start, so "<?xml version='1.0'?>\n<a/>"
            // becomes "<a/>". A declaration left in place would sit inside Body and make the
            // wrapped document ill-formed.
            stringifiedMessagePayload = stringifiedMessagePayload.replaceAll("^<\\?xml[^>]*\\?>\\s*", "");
            String soapEnvelopPayload = String.format(
                """
                    <SOAP:Envelope xmlns:SOAP='http://schemas.xmlsoap.org/soap/envelope/'>
                        <SOAP:Header/>
                        <SOAP:Body>
                    %s
                        </SOAP:Body>
                    </SOAP:Envelope>""",
                stringifiedMessagePayload
            );
            messagePayload = soapEnvelopPayload.getBytes(encoding);
        } catch (IOException | JDOMException ex) {
            log.error("Can't wrap (or check) a message to soap envelope", ex);
        }
        // Holds the re-encoded envelope on success, or the untouched input on the early return
        // path or after a caught parse error.
        return messagePayload;
    }
}
