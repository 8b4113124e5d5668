package com.garravan.irt.service.agent;

import com.garravan.irt.common.dto.request.RegisterOauthClientRequest;
import com.garravan.irt.common.dto.response.RegisterOauthClientResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.service.configuration.IrtOauthClientService;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Applies agent defaults and registers the IdP API client; these methods change the agent in
 * memory only and never save it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentModelInitializationService {

    static final String API_HUB_HOST = "api.sap.com";

    /**
     * Files of the Git repository that the program writes itself or that the user keeps there;
     * they survive the clean-up of an object folder.
     */
    static final List<String> DEFAULT_IGNORE_FILES = List.of(
        ".gitignore",
        "build.gradle",
        "build-irt.gradle",
        "settings.gradle",
        "settings-irt.gradle",
        "gradle.properties",
        "gradle-irt.properties"
    );

    private final IrtOauthClientService irtOauthClientService;

    /**
     * An API Hub agent always talks HTTPS; without a host of its own it uses the public SAP
     * Business Accelerator Hub.
     */
    public static Agent createApiHubAgent(Agent agent) {
        // A null, empty or whitespace-only host is replaced; any other host, including a non-SAP
        // one, is kept.
        if (StringUtils.isBlank(agent.getHost())) {
            agent.setHost(API_HUB_HOST);
        }
        // The protocol is overwritten unconditionally, so an agent sent with http comes back with
        // https.
        agent.setProtocol(Protocol.https);
        // Only a null port becomes 443; an explicit port, even 80, stays next to the forced https.
        if (agent.getPort() == null) {
            agent.setPort(443);
        }
        return agent;
    }

    /**
     * Defaults come first and the user's entries follow in their order; the set drops duplicates,
     * so repeated calls give the same result. A null list yields only the defaults.
     */
    public static void addDefaultIgnoreFiles(Agent agent) {
        Set<String> ignoreFiles = new LinkedHashSet<>(DEFAULT_IGNORE_FILES);
        if (agent.getDeserializedAdditionalData().getIgnoreFiles() != null) {
            ignoreFiles.addAll(agent.getDeserializedAdditionalData().getIgnoreFiles());
        }
        agent.getDeserializedAdditionalData().setIgnoreFiles(ignoreFiles);
    }

    /**
     * Registers the OAuth client with which the agent's custom identity provider calls the
     * program's IdP API; the plain secret goes into the agent and is encrypted with its other
     * secrets.
     */
    public void registerIdpApiClient(Agent agent, String organizationId, String currentUserName) {
        RegisterOauthClientRequest request = new RegisterOauthClientRequest();
        request.setClientName(String.format("IdP API client of agent %s", agent.getSystemId()));
        request.setScopes(Collections.singletonList("idp:manage"));
        // If registration throws, the agent is left unchanged; this method does not save it on
        // success either.
        RegisterOauthClientResponse response = irtOauthClientService.registerOauthClient(request, organizationId, currentUserName);
        agent.getDeserializedAdditionalData().setIdpApiClientId(response.getClientId());
        agent.getDeserializedAdditionalData().setIdpApiClientSecret(response.getClientSecret());
        log.debug("IdP API client {} registered for agent {}", response.getClientId(), agent.getSystemId());
    }
}
