package com.garravan.irt.testing.testcase.run;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * The agent management sends each saved agent here, so that its partial test case running
 * schedule follows the new settings.
 */
@Component
public class AgentTestCaseRunningSchedulerUpdatePipeline extends RouteBuilder {

    @Override
    public void configure() {
        // Each agent sent to this endpoint becomes the body passed to updateScheduledRoute, which
        // rebuilds that agent's cron route.
        from("direct:agentTestCaseRunningSchedulerUpdateNotifier")
                .routeId("agentTestCaseRunningSchedulerUpdateRoute")
                .bean("partialTestCaseRunningService", "updateScheduledRoute");
    }
}
