/*
 * Resolves the base URL that test messages are posted to: with edge integration cell settings,
 * their istio URL; without them, a URL built from the agent's protocol, message processing host
 * and port. A blank value in either source ends in an ApplicationException.
 */
package com.garravan.irt.testing.testmessagesending.application.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;

import org.apache.commons.lang3.StringUtils;

/**
 * Base URL of the runtime that processes messages: the edge integration cell's istio URL for an
 * edge runtime location, the tenant's message processing host otherwise.
 */
public final class IflmapUrlResolver {

    private IflmapUrlResolver() {
    }

    public static String resolveIflmapUrl(Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings, String runtimeLocationId, Agent agent) {
        // Only the presence of the settings object picks the branch; runtimeLocationId is used
        // only in the error text.
        if (edgeIntegrationCellSettings != null) {
            if (StringUtils.isBlank(edgeIntegrationCellSettings.getIstioUrl())) {
                throw new ApplicationException(String.format("Istio URL is not configured for runtime location %s of system %s", runtimeLocationId, agent.getSystemId()));
            }
            return StringUtils.removeEnd(edgeIntegrationCellSettings.getIstioUrl(), "/");
        }
        String messageProcessingHost = agent.getDeserializedAdditionalData().getMessageProcessingHost();
        if (StringUtils.isBlank(messageProcessingHost)) {
            throw new ApplicationException(String.format("Message processing host is not configured for system %s", agent.getSystemId()));
        }
        return Agent.buildUrl(agent.getProtocol(), messageProcessingHost, agent.getPort());
    }
}
