/*
 * Looks up deployed runtime artifacts, one or a list, either through an agent plus a runtime
 * location id or through a prebuilt RequestContext.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.model.Agent;

import java.util.List;

/**
 * Deployed artifacts of a Cloud Integration tenant. Implemented by CpiRuntimeArtifactService.
 */
public interface CpiRuntimeArtifactServiceFacade {

    /**
     * Takes the agent and an explicit runtime location id.
     */
    IntegrationContent getRuntimeArtifact(String artifactName, String runtimeLocationId, Agent agent);

    IntegrationContent getRuntimeArtifact(String targetIFlowName, RequestContext requestContext);

    /**
     * Takes both an artifact name and a runtime artifact id.
     */
    IntegrationContent getRuntimeArtifact(String artifactName, String runtimeArtifactId, RequestContext requestContext);

    List<IntegrationContent> getAllRuntimeArtifacts(String runtimeLocationId, Agent agent);
}
