package com.garravan.irt.testing.scenariopreparation;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Scenario changes requested through the integration object endpoints: the result is registered
 * synchronously under the request id, the changes themselves run asynchronously and write their
 * progress into that result.
 */
@Component
@RequiredArgsConstructor
public class ScenarioPreparationRouter extends RouteBuilder {

    /**
     * This is a direct endpoint, so registering the result runs in the caller's thread. The map
     * entry therefore exists before the processing route receives the exchange.
     */
    public static final String SOURCE_CHANNEL = "direct:integrationScenarioPreparation";
    public static final String REQUEST_ID_HEADER = "scenarioPreparationRequestId";
    public static final String ORGANIZATION_ID_HEADER = "organizationId";
    public static final String USER_TECHNICAL_ID_HEADER = "currentUserTechnicalId";

    /**
     * purgeWhenStopping drops queued exchanges when the route stops. Their results stay registered
     * but unfinished until the entry expires.
     */
    private static final String PROCESSING_CHANNEL = "seda:integrationScenarioPreparationProcessing?purgeWhenStopping=true";

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {
        from(SOURCE_CHANNEL)
            .routeId("integrationScenarioPreparationRoute")
            .process(exchange -> {
                // The caller must set this header, because it is the map key under which progress
                // is read back.
                String requestId = exchange.getIn().getHeader(REQUEST_ID_HEADER, String.class);
                IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = hazelcastInstance.getMap("scenarioPreparationResultMap");
                // results are read by the client while it waits; a day is long enough for that
                scenarioPreparationResultMap.put(
                    requestId,
                    new ScenarioPreparationResult(requestId, exchange.getIn().getHeader(ORGANIZATION_ID_HEADER, String.class)),
                    1,
                    TimeUnit.DAYS
                );
            })
            .to(PROCESSING_CHANNEL);

        // The processing bean is looked up by name and receives the exchange with the original
        // headers.
        from(PROCESSING_CHANNEL)
            .routeId("integrationScenarioPreparationProcessingRoute")
            .log(LoggingLevel.INFO, log, "Preparing integration scenario, request ${header." + REQUEST_ID_HEADER + "}")
            .bean("piScenarioPreparationService", "processScenarioUpdateRequests");
    }
}
