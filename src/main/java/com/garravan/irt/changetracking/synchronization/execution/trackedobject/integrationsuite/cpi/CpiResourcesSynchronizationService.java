/*
 * Runs the resource part of an artifact's synchronization. When the artifact needs no resource
 * sync, it only reports the resources linked to the stored artifact version. Otherwise it prepares
 * version pairs for the local resources and, for iFlows, for the externalized configuration, then
 * synchronizes each pair and links the resulting ids under the artifact version. The results list
 * is shared: the preparation methods receive it, and it collects per-resource outcomes, including
 * failures. A failure while preparing ends the run with failure results, while a failure on one
 * resource is recorded and the loop continues.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Synchronizes the local resources (mappings, scripts, archives, schemas) and the externalized
 * configuration of an artifact together with the artifact, and links them with its version.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiResourcesSynchronizationService {

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final TrackedObjectDao trackedObjectDao;

    public List<CttObjectSynchronizationResult> prepareAndSyncExternalConfigurationAndResources(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        ObjectVersionsPair parentObjectVersionsPair,
        ProductLicense productLicense,
        Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        List<CpiExternalConfiguration> cpiExternalConfigurationList,
        boolean needToSynchronizeResources,
        boolean rebuildLinksForcefully,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        if (!needToSynchronizeResources) {
            // The artifact did not change, so its stored resources are this run's resources.
            return reportStoredResources(agent, parentObjectVersionsPair.getOldVersionObject());
        }

        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        List<ObjectVersionsPair> resourceObjectVersionsPairs = new ArrayList<>();
        try {
            LoadedCpiObjectResult loadedArtifactResult = loadedArtifactResultHolder.getItem();
            // The holder may carry no loaded result, in which case there is no model.
            CpiObjectModel objectModel = loadedArtifactResult != null ? loadedArtifactResult.getCpiObjectModel() : null;
            // A deleted artifact still gets its resources prepared, with a null model, so that the
            // stored resources can be handled as deleted too.
            if (objectModel != null || parentObjectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
                resourceObjectVersionsPairs.addAll(cpiTrackedObjectTypeSynchronizationService.prepareCpiResourcesObjectsForSync(
                    agent, parentObjectVersionsPair, objectModel, results, artifactReferencesThatShouldBeSynchronized
                ));
            }
            // Only iFlows carry externalized configuration here; other artifact types sync local
            // resources alone.
            if (objectType == TrackedObjectType.CPI_IFLOW) {
                resourceObjectVersionsPairs.addAll(cpiTrackedObjectTypeSynchronizationService.prepareCpiExternalConfigurationObjectsForSync(
                    agent, parentObjectVersionsPair, results, cpiExternalConfigurationList
                ));
            }
        } catch (Exception ex) {
            log.warn("Couldn't prepare resources of {} of {} registry, agent {}: {}", objectType, registryType.getTitle(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
            results.addAll(cpiTrackedObjectSynchronizationService.createFailedSynchronizationResultsForIFlowResources(agent, parentObjectVersionsPair, ex));
            return results;
        }

        // Nothing in this method adds to these two lists. They are handed to syncResource and then
        // read by linkResourcesWithArtifact, so the ids they hold come from that call.
        List<String> insertedResourceIds = new ArrayList<>();
        List<String> existedResourceIds = new ArrayList<>();
        for (ObjectVersionsPair resourceObjectVersionsPair : resourceObjectVersionsPairs) {
            try {
                CttObjectSynchronizationResult result = cpiTrackedObjectSynchronizationService.syncResource(
                    resourceObjectVersionsPair, insertedResourceIds, existedResourceIds, productLicense
                );
                // A null result adds nothing to the report.
                if (result != null) {
                    results.add(result);
                }
            } catch (Exception ex) {
                TrackedObject newVersion = resourceObjectVersionsPair.getNewVersionObject();
                TrackedObject oldVersion = resourceObjectVersionsPair.getOldVersionObject();
                // Name and type come from the new version when there is one, otherwise from the
                // stored version.
                TrackedObject anyVersion = newVersion != null ? newVersion : oldVersion;
                log.debug("Couldn't synchronize resource {} of agent {}: {}", anyVersion.getName(), agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
                // The group id is taken from the stored version when it exists, so the failure is
                // reported under the group the resource already has.
                results.add(new CttObjectSynchronizationResult(
                    newVersion != null ? newVersion.getId() : null,
                    oldVersion != null ? oldVersion.getId() : null,
                    anyVersion.getName(),
                    anyVersion.getObjectType(),
                    oldVersion != null ? oldVersion.getGroupId() : anyVersion.getGroupId(),
                    oldVersion == null,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                ));
            }
        }

        // Links are built even when some resources failed, but only for ids that syncResource
        // recorded.
        linkResourcesWithArtifact(parentObjectVersionsPair, insertedResourceIds, existedResourceIds,
            rebuildLinksForcefully, needToAddToExistedTrackedObjects, batchMode);
        return results;
    }

    /**
     * New resource versions always hang under the artifact version of this run. Unchanged
     * resources do as well when that version is new, or when links are rebuilt.
     */
    private void linkResourcesWithArtifact(
        ObjectVersionsPair parentObjectVersionsPair,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        boolean rebuildLinksForcefully,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        // When adding to the existing tracked objects, links hang under the stored artifact
        // version; otherwise they hang under the new one.
        TrackedObject parentVersion = needToAddToExistedTrackedObjects
            ? parentObjectVersionsPair.getOldVersionObject()
            : parentObjectVersionsPair.getNewVersionObject();
        // No links are built when there is no parent version, when that version has no id yet, or
        // when the artifact was deleted.
        if (parentVersion == null || parentVersion.getId() == null || parentObjectVersionsPair.getType() == ObjectVersionsPair.Type.OBJECT_IS_DELETED) {
            return;
        }
        for (String resourceId : insertedResourceIds) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(parentVersion.getId(), resourceId, batchMode);
        }
        // For example, with needToAddToExistedTrackedObjects true and rebuildLinksForcefully
        // false, only inserted resources are linked, because the stored parent already holds links
        // to the existing ones.
        if (!needToAddToExistedTrackedObjects || rebuildLinksForcefully) {
            for (String resourceId : existedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(parentVersion.getId(), resourceId, batchMode);
            }
        }
    }

    /**
     * Builds one result per latest, non-deleted local resource linked under the stored artifact
     * version, reading only the database and not the system.
     */
    private List<CttObjectSynchronizationResult> reportStoredResources(Agent agent, TrackedObject storedArtifactVersion) {
        List<CttObjectSynchronizationResult> results = new ArrayList<>();
        // Without a stored version (a new artifact), there is nothing to report.
        if (storedArtifactVersion == null) {
            return results;
        }
        // An artifact version without child links yields an empty report, and no search is run.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(storedArtifactVersion.getId(), true);
        if (childIds.isEmpty()) {
            return results;
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setTrackedObjectIds(childIds);
        // Children of other types, older versions and deleted resources are filtered out, so only
        // the current local resources appear in the report.
        searchCriteria.setObjectTypes(TrackedObjectType.getCpiLocalResourceTypes());
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        for (TrackedObject resource : trackedObjectDao.searchByCriteria(searchCriteria, true)) {
            results.add(new CttObjectSynchronizationResult(
                resource.getId(), null, resource.getName(), resource.getObjectType(), resource.getGroupId(), false, true, false
            ));
        }
        return results;
    }
}
