package com.garravan.irt.monitoring.alert.process;

import com.garravan.irt.monitoring.alert.exception.AlertAlreadyExistsException;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Consumers of the endpoints AlertProcessingService sends to: each consumer is polled on its own
 * exchange, and every alert found becomes a handle request that is checked for duplicates,
 * enriched with what its platform can add and stored.
 */
@Slf4j
@Component
public class AlertProcessingPipeline extends RouteBuilder {

    @Override
    public void configure() {
        // transferExchange=true sends headers along with the body through the queue. The body
        // holds the consumer, and only that consumer reaches the service.
        from("hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?transferExchange=true")
            .routeId("lookupAndProcessAlertsForConsumerRoute")
            .setBody(simple("${body.consumer}"))
            .bean("alertProcessingService", "lookupAndProcessAlertsForConsumer");

        // Each request is split off and handled alone. AlertAlreadyExistsException skips
        // enrichment and storing for that one alert and is only logged; any other exception is not
        // caught here. Only PRO_ALERT alerts are enriched in this route.
        from("direct:prepareAndSendHandleAlertRequests")
            .routeId("prepareAndSendHandleAlertRequestsRoute")
            .bean("alertProcessingService", "prepareHandleAlertRequests(${body}, ${header.consumer})")
            .split(body())
                .doTry()
                    .bean("alertProcessingService", "checkIfAlertAlreadyExists")
                    .choice()
                        .when(simple("${body.receivedAlert.type} == 'PRO_ALERT'"))
                            .bean("proReceivedAlertEnricher", "enrich")
                    .end()
                    .bean("alertHandler", "store")
                .endDoTry()
                .doCatch(AlertAlreadyExistsException.class)
                    .log(LoggingLevel.DEBUG, log, "Alert of consumer ${header.consumer.name} is already stored")
                .end()
            .end();
    }
}
