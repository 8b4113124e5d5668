package com.garravan.irt.service.agent;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Receives the agent notifications that nothing in this program keeps state for: agents and
 * their credentials are read anew for each request context, and there is no monitored messages
 * poller or integration objects analyzer to refresh. The routes only record the notification.
 */
@Slf4j
@Component
public class AgentUpdateNotificationsPipeline extends RouteBuilder {

    /**
     * The endpoint names are the contract with the senders; renaming one leaves messages sent to
     * the old name without a consumer.
     */
    @Override
    public void configure() {
        // This route expects a collection body, as the expression calls size(); the other three
        // expect a single object with an id.
        from("direct:agentUpdateNotifier")
                .routeId("agentUpdateRoute")
                .log(LoggingLevel.DEBUG, log, "Agents saved: ${body.size()}");

        from("direct:agentMonitoredMessagesPollingUpdateNotifier")
                .routeId("agentMonitoredMessagesPollingUpdateRoute")
                .log(LoggingLevel.DEBUG, log, "Monitored messages polling settings saved for agent ${body.id}");

        from("direct:agentCredentialsUpdateNotifier")
                .routeId("agentCredentialsUpdateRoute")
                .log(LoggingLevel.DEBUG, log, "Credentials changed for agent ${body.id}");

        from("direct:integrationObjectsAnalyzerNotifier")
                .routeId("integrationObjectsAnalyzerUpdateRoute")
                .log(LoggingLevel.DEBUG, log, "Integration object analysis settings changed for agent ${body.id}");
    }
}
