/*
 * Fetches every artifact of a package from the tenant through CpiRuntimeArtifactClient. It keeps
 * only those whose tracked type matches and maps them to CpiIntegrationObjectData. The other three
 * methods narrow that list, either to iFlows or to a single artifact by technical name. Every call
 * builds a new request context from the agent and fetches the whole package again, so looking up
 * several artifacts of one package repeats the full remote request.
 */
package com.garravan.irt.cpi.integration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.CpiDtoMapper;

import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads the current design-time artifacts of a package straight from the Cloud Integration
 * tenant, as integration object data, without going through the synchronized objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiIntegrationObjectDataRuntimeLoader {

    private final RequestContextCreationService requestContextCreationService;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    public List<CpiIntegrationObjectData> getArtifactsByPackage(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        TrackedObjectType artifactType
    ) {
        log.debug("#getArtifactsByPackage: agent={}, package={}, type={}", agent.getSystemId(), packageTechnicalName, artifactType);
        // A new context is built on every call; none is kept between calls.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        List<CpiArtifact> artifacts = cpiRuntimeArtifactClient.getArtifactsByPackage(
            requestContext,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId
        );
        // A null reply from the client is treated as a package with no artifacts.
        if (artifacts == null) {
            return Collections.emptyList();
        }
        // Artifacts report their type as a string, which is compared with the enum constant's
        // name, such as CPI_IFLOW. A differently spelled or null type does not match and is
        // dropped.
        List<CpiArtifact> artifactsOfType = artifacts.stream()
            .filter(artifact -> artifactType.name().equals(artifact.getTrackedObjectType()))
            .toList();
        // Mapping happens after filtering, so only artifacts of the requested type are converted.
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(artifactsOfType);
    }

    public List<CpiIntegrationObjectData> getIFlowsByPackage(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId
    ) {
        // Fixes the type to CPI_IFLOW; everything else is as in getArtifactsByPackage.
        return getArtifactsByPackage(agent, packageTechnicalName, packageDisplayedName, packageExternalId, TrackedObjectType.CPI_IFLOW);
    }

    /**
     * Returns null when the package holds no artifact of that type and technical name.
     */
    public CpiIntegrationObjectData getCpiArtifact(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String artifactTechnicalName,
        TrackedObjectType artifactType
    ) {
        // The name match is case-sensitive, and when several artifacts match, the first in the
        // client's order wins. A null artifactTechnicalName throws as soon as any artifact of the
        // type exists.
        return getArtifactsByPackage(agent, packageTechnicalName, packageDisplayedName, packageExternalId, artifactType).stream()
            .filter(artifact -> artifactTechnicalName.equals(artifact.getTechnicalName()))
            .findFirst()
            .orElse(null);
    }

    public CpiIntegrationObjectData getCpiIFlow(
        Agent agent,
        String packageTechnicalName,
        String packageDisplayedName,
        String packageExternalId,
        String iflowTechnicalName
    ) {
        // Same as getCpiArtifact with type CPI_IFLOW, and likewise returns null when no iFlow has
        // that name.
        return getCpiArtifact(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName, TrackedObjectType.CPI_IFLOW);
    }
}
