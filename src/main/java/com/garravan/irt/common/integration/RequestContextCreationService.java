package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds the client library's RequestContext for calls to the system an agent describes: its
 * connection, its runtime location and how messages are sent to its iFlow endpoints.
 */
@Slf4j
@Service
public class RequestContextCreationService {

    public RequestContext createRequestContext(Agent agent) {
        return createRequestContext(agent, agent.getDefaultRuntimeLocationId(), false);
    }

    /**
     * For calls that address one runtime location (an Edge Integration Cell) instead of the
     * agent's default one.
     */
    public RequestContext createRequestContext(Agent agent, String runtimeLocationId) {
        return createRequestContext(agent, runtimeLocationId, false);
    }

    /**
     * For sending a message to an iFlow endpoint that asks for a CSRF token first.
     */
    public RequestContext createRequestContext(Agent agent, boolean csrfProtected) {
        return createRequestContext(agent, agent.getDefaultRuntimeLocationId(), csrfProtected);
    }

    /**
     * For sending a message to an iFlow on a given runtime location; the settings of an Edge
     * Integration Cell, when there are any, name the location.
     */
    public RequestContext createRequestContext(Agent agent, Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings, String runtimeLocationId, boolean csrfProtected) {
        // The cell's own location wins over the given one. A cell without a location id falls back
        // to runtimeLocationId.
        String location = edgeIntegrationCellSettings != null && edgeIntegrationCellSettings.getRuntimeLocationId() != null
            ? edgeIntegrationCellSettings.getRuntimeLocationId()
            : runtimeLocationId;
        return createRequestContext(agent, location, csrfProtected);
    }

    /**
     * An API proxy under test is called with its own OAuth client, not with the agent's: the
     * client and the proxy's token URL replace those of the context's connection.
     */
    public void enhanceRequestContextForTestingWithCredentials(RequestContext requestContext, String clientId, String clientSecret, IntegrationObject testIntegrationObject) {
        // Changes the given context in place and returns nothing. The getter chain on the test
        // object throws NullPointerException if any link in it is null.
        requestContext.getConnectionProperties().setClientId(clientId);
        requestContext.getConnectionProperties().setClientSecret(clientSecret);
        requestContext.getConnectionProperties().setOauthUrl(testIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getApiProxyTokenUrl());
    }

    /**
     * All public overloads end here. The location passed in may differ from the agent's default.
     */
    private RequestContext createRequestContext(Agent agent, String runtimeLocationId, boolean csrfProtected) {
        log.trace("Creating request context for agent {}, runtimeLocationId = {}, csrfProtected = {}", agent.getSystemId(), runtimeLocationId, csrfProtected);
        // Must not be null, since both the OAuth flag and the OAuth URL are read from it.
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // The flag picks the authentication for sending test messages only. The connection itself
        // comes from the agent.
        AuthenticationType messageSendingAuthenticationType = additionalData.isDoUseOAuthForTesting()
            ? AuthenticationType.OAUTH
            : AuthenticationType.BASIC;
        // Both the addressed location and the agent's default are set. They are equal for the
        // overloads that take only the agent.
        return RequestContext.builder()
            .connectionProperties(agent.toConnectionProperties())
            .runtimeLocationId(runtimeLocationId)
            .defaultRuntimeLocationId(agent.getDefaultRuntimeLocationId())
            .messageSendingAdditionalProperties(
                new MessageSendingAdditionalProperties(
                    messageSendingAuthenticationType,
                    additionalData.getOauthUrl(),
                    // One HTTP client per agent and authentication; CSRF handling differs, so it
                    // gets its own client too.
                    String.format("%s_%s_%s", agent.getId(), messageSendingAuthenticationType, csrfProtected),
                    csrfProtected,
                    false
                )
            )
            .build();
    }
}
