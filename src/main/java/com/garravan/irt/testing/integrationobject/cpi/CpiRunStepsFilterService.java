/*
 * Collects the model step IDs known for a CPI integration flow, or for each flow in a flow chain,
 * from stored tracked objects, and turns them into warnings about run step IDs that a test or
 * recording configuration refers to but that were not found. Each public method first builds a map
 * from flow technical name to model step IDs through the shared private builder, which reads
 * through the injected DAO with the caller's batch mode. An empty map means no warning is produced
 * at all. The text of each warning is composed by CpiRunStepsFilterUtils.
 */
package com.garravan.irt.testing.integrationobject.cpi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.CpiRunStepsFilterUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiRunStepsFilterService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * Overwrites the warning on both the test and the recording configuration of the object. When
     * the map is empty, both existing warnings are left as they were rather than cleared.
     */
    public void checkIFlowRunStepIds(IntegrationObject integrationObject, boolean batchMode) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject, batchMode);
        if (!iflowTechnicalNameToModelStepIds.isEmpty()) {
            integrationObject.getTestConfiguration().setWarning(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, integrationObject.getTestConfiguration()));
            integrationObject.getRecordingConfiguration().setWarning(CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(iflowTechnicalNameToModelStepIds, integrationObject.getRecordingConfiguration()));
        }
    }

    /**
     * Returns null instead of a warning text when no step IDs could be gathered. That happens for
     * object types other than IFLOW or CHAIN, or when a chain search finds no flows.
     */
    public String getWarningAboutNotFoundRunStepIdsForRecordingConfig(IntegrationObject integrationObject, IntegrationObject.RecordingConfiguration usedRecordingConfiguration, boolean batchMode) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject, batchMode);
        if (iflowTechnicalNameToModelStepIds.isEmpty()) {
            return null;
        }

        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
            iflowTechnicalNameToModelStepIds,
            usedRecordingConfiguration
        );
    }

    /**
     * Works like the recording variant but checks the given test configuration, which the caller
     * chooses and need not be the one stored on the object.
     */
    public String getWarningAboutNotFoundRunStepIdsForTestConfig(IntegrationObject integrationObject, IntegrationObject.TestConfiguration usedTestConfiguration, boolean batchMode) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = buildIflowTechnicalNameToModelStepIdsMap(integrationObject, batchMode);
        if (iflowTechnicalNameToModelStepIds.isEmpty()) {
            return null;
        }
        return CpiRunStepsFilterUtils.getWarningAboutNotFoundRunStepIds(
            iflowTechnicalNameToModelStepIds,
            usedTestConfiguration
        );
    }

    /**
     * Builds the map for a single flow by its tracked object ID, or for a chain by searching
     * tracked objects by name. Any other object type yields an empty, mutable map.
     */
    private Map<String, Set<String>> buildIflowTechnicalNameToModelStepIdsMap(IntegrationObject integrationObject, boolean batchMode) {
        Map<String, Set<String>> iflowTechnicalNameToModelStepIds = new HashMap<>();
        if (IntegrationObjectType.IFLOW.equals(integrationObject.getObjectType())) {
            String trackedObjectId = integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId();
            // The result is dereferenced straight away, so a missing tracked object is not turned
            // into an empty result here.
            TrackedObject trackedObject = trackedObjectDao.getById(trackedObjectId, batchMode);
            Set<String> modelStepIds = trackedObject.getDeserializedAdditionalData().getModelStepIds();
            iflowTechnicalNameToModelStepIds.put(trackedObject.getName(), modelStepIds);
        } else if (IntegrationObjectType.CHAIN.equals(integrationObject.getObjectType())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            // The search is limited to the latest, non-deleted CPI flow objects of the same
            // organization and agent whose names belong to the chain.
            trackedObjectSearchCriteria.setObjectNames(integrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                // Keys are tracked object names, so if two results share a name, the later one in
                // the list replaces the earlier one's step IDs.
                iflowTechnicalNameToModelStepIds.put(trackedObject.getName(), trackedObject.getDeserializedAdditionalData().getModelStepIds());
            }
        }
        return iflowTechnicalNameToModelStepIds;
    }
}
