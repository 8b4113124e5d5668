/*
 * Prepares the objects of one tracked object type for synchronization and records how many there
 * are in the shared synchronization result. The instance method is called from a Camel route with
 * its parameters bound from message headers. It switches on the registry type to one per-registry
 * service, each returning version pairs. The API hub branch also reads the run's result from a
 * Hazelcast map to pass changed package names along. The count is then written into the result
 * through the process manager's locked callback before the list is returned, and any failure is
 * logged and rethrown as ApplicationException.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub.ApiHubObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt.ApiManagementTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.CloudTpmTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.PartnerDirectoryTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent.SecurityContentTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.PiTpmObjectService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi.ProTrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectTypeSynchronizationService {

    /**
     * One collaborator per registry family; each prepareObjectsForSync call uses exactly one of
     * them, and the PRO service serves three registry types.
     */
    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final PiTpmObjectService piTpmObjectService;
    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CloudTpmTrackedObjectTypeSynchronizationService cloudTpmTrackedObjectTypeSynchronizationService;
    private final PartnerDirectoryTrackedObjectTypeSynchronizationService partnerDirectoryTrackedObjectTypeSynchronizationService;
    private final SecurityContentTrackedObjectTypeSynchronizationService securityContentTrackedObjectTypeSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiHubObjectService apiHubObjectService;

    /**
     * Gives access to the cluster-wide map cttAgentSynchronizationResults, read only by the API
     * hub branch.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Applies updates to synchronization results; used below to write the count and duplicate
     * warnings under a lock with a timeout.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * A null or empty name set leaves the name filter unset; a non-empty one is copied into a
     * list. Besides that, only the agent, the single object type and the latest-version flag are
     * set, so deleted objects are not excluded here. Example: objectType T, names {"a","b"}, agent
     * ag and organization org yield criteria for latest T objects named a or b of agent ag in org.
     */
    public static TrackedObjectSearchCriteria createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(TrackedObjectType objectType, Set<String> objectNames, String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        if (CollectionUtils.isNotEmpty(objectNames)) {
            trackedObjectSearchCriteria.setObjectNames(new ArrayList<>(objectNames));
        }
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        return trackedObjectSearchCriteria;
    }

    public List<ObjectVersionsPair> prepareObjectsForSync(@Header("synchronizationId") String synchronizationId, @Header("registry") RegistryType registryType,
                                                          @Header("objectType") TrackedObjectType objectType,
                                                          @Header("trackedObjectsSynchronizationFilter") TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
                                                          @Header("agent") Agent agent,
                                                          @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
                                                          @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
                                                          @Header("packageNameToCpiArtifacts") Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {
        log.debug("#prepareObjectsForSync(String synchronizationId, RegistryType registryType, TrackedObjectType objectType, TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries, ObjectTypeSynchronizationContext objectTypeSynchronizationContext, Map<String, List<CpiArtifact>> packageNameToCpiArtifacts): {}, {}, {}, {}, {}, {}, {}, size - {}",
            synchronizationId, registryType, objectType, trackedObjectsSynchronizationFilter, agent, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, MapUtils.size(packageNameToCpiArtifacts));
        try {
            List<ObjectVersionsPair> preparedObjects;
            Map<String, List<ProObject>> duplicateProObjectsMap = new HashMap<>();

            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    // INTEGRATION_DIRECTORY, REPOSITORY and IRT_REGISTRY all go to the PRO
                    // service, which also receives the registry type itself, the last-change-date
                    // entries and the synchronization context.
                    preparedObjects = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, false, null, null, false);
                    break;
                case PI_TPM:
                    preparedObjects = piTpmObjectService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case CLOUD_TPM:
                    preparedObjects = cloudTpmTrackedObjectTypeSynchronizationService.prepareTpmObjectsForSync(agent, objectType);
                    break;
                case PARTNER_DIRECTORY:
                    // The Partner Directory, security content and cloud integration branches cast
                    // the filter header to CpiTrackedObjectsSynchronizationFilter, and API
                    // management casts it to its own filter type. A filter of another class raises
                    // ClassCastException, which the catch block wraps.
                    preparedObjects = partnerDirectoryTrackedObjectTypeSynchronizationService.preparePartnerDirectoryObjectsForSync(agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter);
                    break;
                case SECURITY_CONTENT:
                    preparedObjects = securityContentTrackedObjectTypeSynchronizationService.prepareSecurityContentObjectsForSync(agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter);
                    break;
                case CLOUD_INTEGRATION:
                    // Only this branch consumes the packageNameToCpiArtifacts header.
                    preparedObjects = cpiTrackedObjectTypeSynchronizationService.prepareCpiObjectsForSync(agent, objectType, (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter, packageNameToCpiArtifacts);
                    break;
                case API_MANAGEMENT:
                    preparedObjects = apiManagementTrackedObjectTypeSynchronizationService.prepareApiManagementObjectsForSync(agent, objectType, (ApiManagementTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter);
                    break;
                case API_HUB:
                    Set<String> changedApiPackageNames;
                    // API packages themselves are prepared with a null name set. Every other API
                    // hub type gets the API package names stored in this run's filter, so those
                    // names must already be in the stored result.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                    } else {
                        // The result is looked up by synchronizationId. If the map has no entry,
                        // get returns null, the next line throws NullPointerException, and that
                        // ends up wrapped as ApplicationException.
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult.getTrackedObjectsSynchronizationFilter().getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }
                    preparedObjects = apiHubObjectService.prepareApiHubObjectsForSync(agent, objectType, changedApiPackageNames);
                    break;
                default:
                    // Any registry type not listed above fails here; the catch block below
                    // rethrows the exception wrapped.
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }

            // The number of prepared pairs becomes the type's expected total; for example, 40
            // pairs set countTotal to 40.
            int processedObjectsCount = preparedObjects.size();

            // The callback runs against the result stored for synchronizationId, with a wait of up
            // to 5 minutes. The two messages that follow are the texts for a wait that runs out
            // and for an interruption.
            trackedObjectsSynchronizationProcessManager.processSynchronizationResult(synchronizationId, cttSynchronizationResult -> {
                    CttSynchronizationResultItem resultItem = cttSynchronizationResult.
                        getObjectInfoByObjectType(objectType);

                    resultItem.setCountTotal(processedObjectsCount);
                    // With zero pairs there is nothing to process, so the type's item is marked
                    // finished right away; with 40 it stays open.
                    if (processedObjectsCount == 0) {
                        resultItem.setSynchronizationFinished(true);
                    }
                    // Only the REPOSITORY registry reports duplicates. Each map value is one group
                    // of clashing objects: its first element, cast to ESRepositoryObject, supplies
                    // type, id, name and namespace. Every member adds its software component as
                    // "name (versionId)", joined by commas, e.g. "SWC_A (1), SWC_B (2)".
                    if (RegistryType.REPOSITORY.equals(registryType)) {
                        for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                            ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                            cttSynchronizationResult.getSynchronizationWarnings().add(
                                String.format("Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization in software components: %s. These objects were skipped during synchronization.",
                                    esRepositoryObject.getObjectType(),
                                    esRepositoryObject.getId(),
                                    esRepositoryObject.getName(),
                                    esRepositoryObject.getNameSpace(),
                                    StringUtils.join(Utils.getValuesList(proObjects, proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())), ", ")
                                )
                            );
                        }
                    }
                },
                5, TimeUnit.MINUTES,
                String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                    synchronizationId,
                    objectType.getTitle(),
                    registryType.getTitle(),
                    agent),
                String.format("Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                    objectType.getTitle(),
                    registryType.getTitle(),
                    synchronizationId,
                    agent));

            return preparedObjects;
        } catch (Exception ex) {
            // Any failure above, including the cast and lookup errors, is logged at warn with the
            // agent's system id and the cause's toString, then rethrown as ApplicationException
            // with the original as cause.
            String errorMessage = String.format("Couldn't synchronize objects of type %s in %s registry, agent: %s. Cause: %s", objectType.getTitle(), registryType.getTitle(), agent.getSystemId(), ex);
            log.warn(errorMessage);
            throw new ApplicationException(errorMessage, ex);
        }
    }


}
