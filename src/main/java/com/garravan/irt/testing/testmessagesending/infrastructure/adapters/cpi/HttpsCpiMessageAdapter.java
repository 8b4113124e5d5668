/*
 * Sends a message to an HTTP sender endpoint. An XML payload first has any SOAP envelope removed,
 * and the URL is built from the runtime URL, a "/http" segment and the sender's path. A trailing
 * wildcard in the path and an optional query string are resolved from run-step properties, and the
 * method is chosen from those properties or the requested method. Sending, status checks and the
 * log-id lookup are left to the inherited sendHttpRequest.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;
import com.garravan.irt.common.util.xml.XmlJdom2Utils;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.CommonMessageAdapter;

import java.io.IOException;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HttpsCpiMessageAdapter extends CommonMessageAdapter implements CpiMessageAdapter {

    public HttpsCpiMessageAdapter(MessageProcessingLogClient messageProcessingLogClient) {
        super(messageProcessingLogClient);
    }

    @Override
    public MessageSendingResult sendMessage(MessageSendingContext messageSendingContext) {
        log.debug("#sendMessage: messageSendingContext={}", messageSendingContext);

        byte[] messagePayload = unwrapFromSoapEnvelopIfNecessary(messageSendingContext.getMessagePayload(), messageSendingContext.getMessageType());
        HttpEntity<byte[]> request = new HttpEntity<>(messagePayload, messageSendingContext.getHttpHeaders());

        String url = String.format(
            "%s/http%s",
            messageSendingContext.getIflmapUrl(),
            messageSendingContext.getSenderMetadata().getUrl()
        );
        // Must run before sending: a URL still ending in "*" would be sent literally.
        url = enrichUrlWithPathAndQueryIfNecessary(url, messageSendingContext.getRunStepPropertyValues());

        HttpMethod httpMethod = defineHttpMethodForCpi(
            messageSendingContext.getRunStepPropertyValues(),
            messageSendingContext.getRequestMethod()
        );

        return sendHttpRequest(
            messageSendingContext.getRequestContext(),
            request,
            url,
            httpMethod,
            messageSendingContext.getMessageSenderFactory(),
            messageSendingContext.isHandleHttpError()
        );
    }

    private String enrichUrlWithPathAndQueryIfNecessary(String url, Map<String, String> runStepPropertyValues) {
        String camelHttpPath = runStepPropertyValues.get("CamelHttpPath");
        if (url.endsWith("*")) {
            if (StringUtils.isNotEmpty(camelHttpPath)) {
                url = url.substring(0, url.length() - 1) + camelHttpPath;
            } else {
                url = url.replaceAll("/\\*$", "");
            }
        }

        String camelHttpQuery = runStepPropertyValues.get("CamelHttpQuery");
        if (StringUtils.isNotEmpty(camelHttpQuery)) {
            url = String.format("%s?%s", url, camelHttpQuery);
        }
        return url;
    }

    /**
     * CamelHttpMethod takes priority and is upper-cased first. Next comes the request method's
     * string, passed as is. POST is used when neither is set.
     */
    private HttpMethod defineHttpMethodForCpi(Map<String, String> runStepPropertyValues, RequestMethod requestMethod) {
        String camelHttpMethod = runStepPropertyValues.get("CamelHttpMethod");
        if (StringUtils.isNotEmpty(camelHttpMethod)) {
            return HttpMethod.valueOf(camelHttpMethod.toUpperCase());
        }
        return requestMethod != null ? HttpMethod.valueOf(requestMethod.getMethod()) : HttpMethod.POST;
    }

    /**
     * Applies only to XML payloads. For an envelope whose Body has a child element, that child is
     * extracted and serialized on its own; otherwise the bytes are returned unchanged.
     */
    private byte[] unwrapFromSoapEnvelopIfNecessary(byte[] messagePayload, FileType messageType) {
        if (!FileType.XML.equals(messageType)) {
            return messagePayload;
        }

        try {
            Document document = XmlJdom2Utils.getDocument(messagePayload);
            Element element = XmlJdom2Utils.getSingleElementByXPath(document, "/*[local-name()='Envelope']/*[local-name()='Body']/*").orElse(null);
            if (element == null) {
                return messagePayload;
            }
            Element rootElement = document.getRootElement();
            // Namespaces declared on the envelope root are copied onto the extracted element, so
            // prefixes it inherited from the root still resolve after it is detached. Declarations
            // made on Body are not copied.
            element.addNamespaceDeclaration(rootElement.getNamespace());
            for (Namespace namespace : rootElement.getAdditionalNamespaces()) {
                element.addNamespaceDeclaration(namespace);
            }
            messagePayload = XmlJdom2Utils.xmlElementToByteArray(element);
        } catch (IOException | JDOMException ex) {
            // A payload that does not parse is logged and sent unchanged rather than failing the
            // send.
            log.error("Can't unwrap (or check) a message from soap envelope", ex);
        }
        return messagePayload;
    }
}
