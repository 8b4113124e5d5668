/*
 * Sends one SOAP request to the agent component's recording web service, which switches how
 * recorded messages are handed over. The request body is built as a string and posted with a
 * WebServiceTemplate. Its HTTP sender adds Basic authentication from the connection properties.
 * The reply is read but not used, so only a thrown exception tells the caller anything.
 */
package com.garravan.irt.pro.integration.recording;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.recording.ws.IntegrationType;

import java.io.IOException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.transport.http.HttpUrlConnectionMessageSender;
import org.springframework.xml.transform.StringSource;

/**
 * Client of the recording web service of the program's agent component, which runs on the PI/PO
 * system and records its messages. Transport failures surface as Spring-WS
 * WebServiceTransportException (for example "Not Found [404]" when the component is missing).
 */
@Slf4j
@Component
public class RecordingClient {

    static final String SERVICE_PATH = "/GarravanAgentComponent/RecordingService";
    static final String NAMESPACE = "urn:garravan:agentcomponent:recording";

    public void updateIntegrationType(ConnectionProperties connectionProperties, String webApplicationId, IntegrationType integrationType) {
        log.debug("#updateIntegrationType: {} on {}", integrationType, connectionProperties.getUrl());
        // The web application id is escaped because it is inserted as element text. The
        // integration type needs no escaping because it is an enum constant name such as
        // WS_POLLING.
        String request = "<rec:updateIntegrationType xmlns:rec=\"" + NAMESPACE + "\">"
            + "<rec:webApplicationId>" + escape(webApplicationId) + "</rec:webApplicationId>"
            + "<rec:integrationType>" + integrationType.name() + "</rec:integrationType>"
            + "</rec:updateIntegrationType>";
        // A new template is created for each call, because its message sender carries the
        // credentials of this one connection.
        WebServiceTemplate webServiceTemplate = new WebServiceTemplate();
        webServiceTemplate.setMessageSender(new BasicAuthMessageSender(connectionProperties));
        // Removing a final slash gives the same endpoint whether or not the configured URL ends in
        // one. The response goes to a throwaway writer, so errors thrown by the template are all
        // the caller sees.
        webServiceTemplate.sendSourceAndReceiveToResult(
            StringUtils.removeEnd(connectionProperties.getUrl(), "/") + SERVICE_PATH,
            new StringSource(request),
            new StreamResult(new StringWriter())
        );
    }

    private static String escape(String value) {
        // Null becomes an empty element. The ampersand is replaced first, so the entities added
        // for < and > are not escaped a second time.
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final class BasicAuthMessageSender extends HttpUrlConnectionMessageSender {

        private final ConnectionProperties connectionProperties;

        private BasicAuthMessageSender(ConnectionProperties connectionProperties) {
            this.connectionProperties = connectionProperties;
        }

        @Override
        protected void prepareConnection(HttpURLConnection connection) throws IOException {
            super.prepareConnection(connection);
            // The Authorization header is set only when a user name is present. A null password is
            // sent as empty, and the user:password pair is UTF-8 encoded before Base64.
            if (StringUtils.isNotEmpty(connectionProperties.getUsername())) {
                String credentials = connectionProperties.getUsername() + ":" + StringUtils.defaultString(connectionProperties.getPassword());
                connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }
}
