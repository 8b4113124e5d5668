package com.garravan.irt.service.agent;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Rebuilds the scheduled WS polling route of an agent that the agent management saved.
 */
@Component
public class AgentWsPollingUpdatePipeline extends RouteBuilder {

    @Override
    public void configure() {
        // The same agents as at startup: decentral adapter engines are polled through their owner.
        from("direct:agentWsPollingUpdateNotifier")
                .routeId("agentWsPollingUpdateRoute")
                .filter(exchange -> {
                    // The body must convert to a non-null Agent; otherwise the platform check
                    // below throws.
                    Agent agent = exchange.getIn().getBody(Agent.class);
                    // Agents that fail either condition are dropped here, so their polling route
                    // is not rebuilt.
                    return Platform.getAvailablePlatformsForWsPolling().contains(agent.getPlatform())
                        && !agent.getDeserializedAdditionalData().isDecentralAdapterEngine();
                })
                .bean("wsPollingService", "updateWsPollingRoute");
    }
}
