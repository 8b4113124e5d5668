/*
 * Defines a Camel route on an in-memory SEDA queue. Each process sent to the queue is run by the
 * deploymentService bean and then passed to the starter's finishing method. Any exception from the
 * run is caught, its message is stored in the errorMessage header and logged, and the finishing
 * step then records it.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Runs a deployment process and always finishes it, also when the run fails.
 */
@Slf4j
@Service
public class DeploymentProcessPipeline extends RouteBuilder {

    /**
     * purgeWhenStopping drops processes still waiting in the queue when the route stops, so those
     * are neither run nor finished.
     */
    public static final String DEPLOYMENT_PROCESS_ROUTE = "seda:deploymentProcess?purgeWhenStopping=true";

    @Override
    public void configure() {
        // The header is removed first so a stale errorMessage cannot mark a successful run as
        // failed; the finishing bean sits after end(), outside the try block, so it runs on
        // success and on failure.
        from(DEPLOYMENT_PROCESS_ROUTE)
            .routeId("deploymentProcessRoute")
            .removeHeader("errorMessage")
            .doTry()
                .bean("deploymentService", "executeDeployment")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Deployment process ${body.requestId} failed: ${header.errorMessage}")
            .end()
            .bean("deploymentProcessStarter", "finishDeploymentProcess");
    }
}
