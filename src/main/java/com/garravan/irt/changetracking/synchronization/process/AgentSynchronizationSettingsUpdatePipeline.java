package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Rebuilds the synchronization schedule of an agent whose settings were saved; the agent
 * management sends the saved agent here.
 */
@Component
public class AgentSynchronizationSettingsUpdatePipeline extends RouteBuilder {

    @Override
    public void configure() {
        // Only agents that the scheduler plans at startup get a schedule here too.
        from("direct:agentSynchronizationSettingsUpdateNotifier")
                .routeId("agentSynchronizationSettingsUpdateRoute")
                .filter(exchange -> {
                    // Agents outside the CTT synchronization platforms and decentral adapter
                    // engines are dropped, so the scheduler bean isn't called for them.
                    Agent agent = exchange.getIn().getBody(Agent.class);
                    return Platform.getAvailablePlatformsForCttSynchronization().contains(agent.getPlatform())
                        && !agent.getDeserializedAdditionalData().isDecentralAdapterEngine();
                })
                .bean("trackedObjectsSynchronizationProcessScheduler", "updateSynchronizationSchedulerRoute");
    }
}
