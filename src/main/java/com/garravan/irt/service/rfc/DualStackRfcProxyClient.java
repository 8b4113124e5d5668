/*
 * Implements execute by posting one JSON document (destination, function, import parameters) to
 * the RFC proxy path on the Cloud Integration runtime. The reply is read as JSON whose
 * exportParameters and tables keys fill the RfcResult. The runtime URL, the credentials and the
 * HTTP client all come from the context's CPI agent and the injected factory, so this client
 * itself keeps no per-call state. HTTP errors and I/O failures are raised as ApplicationException.
 */
package com.garravan.irt.service.rfc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Calls function modules of the dual-stack system through a Cloud Integration tenant: the
 * program's RFC proxy iFlow there receives the call as JSON over HTTP and runs it on the RFC
 * destination named in the context.
 */
@Slf4j
@Component
public class DualStackRfcProxyClient extends AbstractDualStackRfcClient {

    /**
     * A type token, so that Jackson reads the reply as a map of string keys to nested maps and
     * lists.
     */
    private static final TypeReference<Map<String, Object>> RESULT_TYPE = new TypeReference<>() {
    };

    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Appended to the runtime URL; its default starts with a slash.
     */
    private final String proxyPath;

    public DualStackRfcProxyClient(
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory,
        @Value("${irt.dual-stack.rfc-proxy-path:/http/garravan/rfc-proxy}") String proxyPath
    ) {
        this.httpClientsFactory = httpClientsFactory;
        this.proxyPath = proxyPath;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected RfcResult execute(DualStackRfcContext dualStackRfcContext, String functionName, Map<String, Object> importParameters) {
        Agent cpiAgent = dualStackRfcContext.getCpiAgent();
        ConnectionProperties connectionProperties = cpiAgent.toConnectionProperties();
        String runtimeUrl = StringUtils.isNotBlank(cpiAgent.getDeserializedAdditionalData().getMessageProcessingHost())
            ? "https://" + cpiAgent.getDeserializedAdditionalData().getMessageProcessingHost()
            : connectionProperties.getUrl();
        // A LinkedHashMap keeps the JSON keys in the order destination, function,
        // importParameters.
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("destination", dualStackRfcContext.getDestinationName());
        call.put("function", functionName);
        call.put("importParameters", importParameters);
        log.debug("#execute: function {} on destination {} through {}", functionName, dualStackRfcContext.getDestinationName(), runtimeUrl);
        try {
            // A trailing slash is removed from the runtime URL so that joining it with the path,
            // which begins with a slash, gives exactly one slash.
            HttpPost request = new HttpPost(StringUtils.removeEnd(runtimeUrl, "/") + proxyPath);
            request.setEntity(new StringEntity(objectMapper.writeValueAsString(call), ContentType.APPLICATION_JSON));
            // Basic authentication is added only when a username is set; a null password is sent
            // as an empty one, e.g. "user:".
            if (StringUtils.isNotEmpty(connectionProperties.getUsername())) {
                String credentials = connectionProperties.getUsername() + ":" + StringUtils.defaultString(connectionProperties.getPassword());
                request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            Map<String, Object> result = httpClientsFactory.createHttpClient().execute(request, response -> {
                // The body is read before the status is checked, so an error message can include
                // what the proxy sent back.
                String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
                // Any status of 300 or more counts as a failure, including redirects.
                if (response.getCode() >= 300) {
                    throw new ApplicationException(String.format("RFC proxy call %s failed with HTTP %d: %s", functionName, response.getCode(), body));
                }
                return objectMapper.readValue(body, RESULT_TYPE);
            });
            // A missing key becomes an empty map. The casts are unchecked, so a reply of the wrong
            // shape fails only where its values are used.
            return new RfcResult(
                (Map<String, Object>) result.getOrDefault("exportParameters", Map.of()),
                (Map<String, List<Map<String, String>>>) result.getOrDefault("tables", Map.of())
            );
        } catch (IOException ex) {
            // Wraps I/O failures with the agent's system id, so the failing tenant can be
            // identified.
            throw new ApplicationException(String.format("RFC proxy call %s through agent %s failed: %s", functionName, cpiAgent.getSystemId(), ex.getMessage()), ex);
        }
    }
}
