/*
 * Turns an agent's Event Mesh client settings into cached connections.
 * processAgentsAndCacheFactories first clears the agent's old entries. For each setting it calls
 * fetchAccessToken, which posts a client-credentials request to the setting's token URL. It then
 * stores the token with the organization id and WSS URL. Entries sit in a concurrent map keyed by
 * agent id, a pipe and the component. A failing token request throws ApplicationException and ends
 * the loop, so the agent keeps only the entries stored before that setting.
 */
package com.garravan.irt.config.eventmesh;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.EventMeshMessageClientSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Connection settings of the Event Mesh (AMQP over WebSocket) clients of the agents: for each
 * subscriber/publisher setting an access token is obtained with the client credentials, which
 * also proves them, and the connection (URL and token) is kept per agent and component.
 */
@Slf4j
@Component
public class JmsConnectionFactoryProvider {

    /**
     * Supplies a new HTTP client for each token request, configured with the cloud-integration
     * timeouts and proxy flag.
     */
    private final HttpClientsFactory httpClientsFactory;
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Keys are the agent id, "|" and the component. For example, agent "a1" with component
     * PUBLISHER gives "a1|PUBLISHER".
     */
    private final Map<String, EventMeshConnection> connections = new ConcurrentHashMap<>();

    public JmsConnectionFactoryProvider(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        this.httpClientsFactory = httpClientsFactory;
    }

    /**
     * Expects the client secrets in plain text. Settings of the agent that are no longer given are
     * dropped.
     */
    public void processAgentsAndCacheFactories(Set<EventMeshMessageClientSettings> eventMeshMessageClientSettings, Agent agent, String organizationId) {
        log.debug("#processAgentsAndCacheFactories: agent={}, organizationId={}, settings={}", agent.getSystemId(), organizationId, eventMeshMessageClientSettings.size());
        // Removing first makes each call replace the agent's entries rather than add to them. The
        // trailing pipe keeps agent "a1" from also clearing the "a12|..." entries. An empty
        // settings set leaves the agent with no entries.
        connections.keySet().removeIf(key -> key.startsWith(agent.getId() + "|"));
        for (EventMeshMessageClientSettings settings : eventMeshMessageClientSettings) {
            // The token is fetched before the put, so a setting with bad credentials throws before
            // any entry for it is stored.
            String accessToken = fetchAccessToken(settings, agent);
            // Two settings with the same component map to one key, and the later one overwrites
            // the earlier.
            connections.put(
                agent.getId() + "|" + settings.getEventMeshComponent(),
                new EventMeshConnection(organizationId, settings.getWssUrlForEventMesh(), accessToken)
            );
        }
    }

    /**
     * Performs a client-credentials grant. It sends the id and secret as Basic auth and the form
     * body grant_type=client_credentials, then returns the access_token field of a 200 JSON reply.
     */
    private String fetchAccessToken(EventMeshMessageClientSettings settings, Agent agent) {
        // Checked up front so that a missing value fails with a clear message instead of an HTTP
        // error. isAnyBlank also treats null as blank.
        if (StringUtils.isAnyBlank(settings.getTokenUrl(), settings.getClientId(), settings.getClientSecret())) {
            throw new ApplicationException(String.format("Event Mesh %s settings of agent %s need token URL, client id and client secret",
                settings.getEventMeshComponent(), agent.getSystemId()));
        }
        HttpPost request = new HttpPost(settings.getTokenUrl());
        String credentials = settings.getClientId() + ":" + settings.getClientSecret();
        request.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        request.setEntity(new StringEntity("grant_type=client_credentials", ContentType.APPLICATION_FORM_URLENCODED));
        try {
            return httpClientsFactory.createHttpClient().execute(request, response -> {
                // A reply without an entity becomes an empty body, so the error message below can
                // still be formatted.
                String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";
                // Only a 200 reply is parsed. Any other status leaves token null, and its body
                // ends up only in the error message.
                JsonNode token = response.getCode() == 200 ? objectMapper.readTree(body) : null;
                // Also rejects a 200 reply whose JSON lacks access_token or holds it as null.
                if (token == null || !token.hasNonNull("access_token")) {
                    throw new ApplicationException(String.format("Event Mesh token request of agent %s failed with HTTP %d: %s",
                        agent.getSystemId(), response.getCode(), body));
                }
                return token.get("access_token").asText();
            });
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Event Mesh token request of agent %s failed: %s", agent.getSystemId(), ex.getMessage()), ex);
        }
    }

    private record EventMeshConnection(String organizationId, String wssUrl, String accessToken) {
    }
}
