/*
 * Keeps the integration object records of an API Management agent in line with its tracked API
 * proxies. syncWithAgent decides whether any work is needed. It then loads the agent's active and
 * deleted integration object hashes and its latest non-deleted API proxy tracked objects, and
 * hands them to processIntegrationObjects. That method sorts each proxy name into create, update
 * or restore by the hash of the name, and createIntegrationObjects and updateIntegrationObjects
 * write the object data row and the integration object row for each. The active-hash list is
 * shared and shrunk in place, so whatever remains after processing is marked deleted.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class ApiManagementIntegrationObjectsSynchronizationService {
    IntegrationObjectSearchService integrationObjectSearchService;
    TrackedObjectDao trackedObjectDao;
    IntegrationObjectDao integrationObjectDao;
    CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    /**
     * Runs within a Spring transaction that spans every DAO write made below, including those in
     * the private helpers.
     */
    @Transactional
    public void syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult) {
        log.debug("#syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult): {}", agent);
        boolean batchMode = true;
        // Virtual agents are rejected before anything is read or written.
        if (agent.isVirtual()) {
            throw new IllegalStateException("Synchronization is not supported for virtual agents. " +
                "You can change 'virtual' attribute on the Agents Configuration view."
            );
        }
        // The forced flag lets a run rebuild integration objects even when this synchronization
        // changed no API proxy.
        boolean synchronizeIntegrationObjectsForcibly = agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly();

        // True if the tracked object synchronization recorded at least one created, updated or
        // deleted API proxy id; a single updated proxy is enough to continue.
        boolean apiProxiesWereChanged = CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.API_PROXY).getCreatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.API_PROXY).getUpdatedObjectIds())
            || CollectionUtils.isNotEmpty(synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.API_PROXY).getDeletedObjectIds());

        if (!synchronizeIntegrationObjectsForcibly && !apiProxiesWereChanged) {
            return;
        }

        // Both hash lists and the proxy map are read with the batch flag true, like every DAO call
        // in this method.
        List<String> hashesOfExistedIntegrationObjects = integrationObjectDao.selectIntegrationObjectHashesByAgentId(agent.getId(), true);
        List<String> hashesOfDeletedIntegrationObjects = integrationObjectDao.selectDeletedIntegrationObjectHashesByAgentId(agent.getId(), true);
        Map<String, TrackedObject> apiManagementTrackedObjects = getApiProxyNameToTrackedObjectMap(agent, true);

        // processIntegrationObjects removes from hashesOfExistedIntegrationObjects each hash it
        // matches to a current proxy, so that list must be mutable and is only meaningful after
        // this call.
        processIntegrationObjects(apiManagementTrackedObjects, hashesOfExistedIntegrationObjects, hashesOfDeletedIntegrationObjects, IntegrationObjectType.API_PROXY, agent, true);

        // The hashes left here belong to integration objects whose name matches no current,
        // non-deleted API proxy. They are flagged deleted rather than removed, so a later run can
        // restore them. For example, active hashes for proxies A and X with only A still tracked
        // leave X's hash here.
        if (!hashesOfExistedIntegrationObjects.isEmpty()) {
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), hashesOfExistedIntegrationObjects, new Date(), true);
        }
    }

    /**
     * The lookup is limited to this agent's organization and id, the API_PROXY type, latest
     * versions and non-deleted objects, and it is keyed by name, which every later step hashes.
     */
    private Map<String, TrackedObject> getApiProxyNameToTrackedObjectMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PROXY));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * A name found among the active hashes is updated, one found among the deleted hashes is
     * restored and updated, and any other name is created. Example: proxies A, B, C with active
     * hashes for A and X and a deleted hash for B give A updated, B restored, C created, and leave
     * only X's hash in the active list for the caller.
     */
    private void processIntegrationObjects(
        Map<String, TrackedObject> nameToTrackedObject,
        List<String> hashesOfExistedIntegrationObjects,
        List<String> hashesOfDeletedIntegrationObjects,
        IntegrationObjectType integrationObjectType,
        Agent agent,
        boolean batchMode
    ) {
        int newCount = 0;
        int restoredCount = 0;
        List<String> namesOfNewIntegrationObjects = new ArrayList<>();
        List<String> namesOfIntegrationObjectsForUpdate = new ArrayList<>();
        List<String> restoredObjectsHashes = new ArrayList<>();
        for (String apiProxyName : nameToTrackedObject.keySet()) {
            String hash = CpiIntegrationObjectData.buildHash(apiProxyName);
            if (hashesOfExistedIntegrationObjects.contains(hash)) {
                // Removing the match is what leaves the caller holding only unmatched hashes.
                hashesOfExistedIntegrationObjects.remove(hash);
                namesOfIntegrationObjectsForUpdate.add(apiProxyName);
            } else {
                if (hashesOfDeletedIntegrationObjects.contains(hash)) {
                    restoredCount++;
                    restoredObjectsHashes.add(hash);
                    // Restored objects also have their data refreshed through the update path,
                    // besides having their deleted flag cleared below.
                    namesOfIntegrationObjectsForUpdate.add(apiProxyName);
                } else {
                    newCount++;
                    namesOfNewIntegrationObjects.add(apiProxyName);
                }
            }
        }
        log.debug("{} new API Proxy integration objects will be created, {} API Proxy integration objects will be restored", newCount, restoredCount);

        // Each follow-up step is skipped when its list is empty, so no empty search or bulk write
        // is issued.
        if (!namesOfNewIntegrationObjects.isEmpty()) {
            createIntegrationObjects(namesOfNewIntegrationObjects, agent, integrationObjectType, nameToTrackedObject, batchMode);
        }
        if (!namesOfIntegrationObjectsForUpdate.isEmpty()) {
            updateIntegrationObjects(namesOfIntegrationObjectsForUpdate, agent, integrationObjectType, nameToTrackedObject, batchMode);
        }
        if (!restoredObjectsHashes.isEmpty()) {
            // Clears the deleted flag and stamps a new sync date for all restored hashes in one
            // call.
            integrationObjectDao.setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), restoredObjectsHashes, new Date(), batchMode);
        }
    }

    /**
     * For each new proxy name, copies identity, creation info, policy flag, tracked object id and
     * base URL from the tracked object of that name.
     */
    private void createIntegrationObjects(
        List<String> namesOfNewIntegrationObjects,
        Agent agent,
        IntegrationObjectType objectType,
        Map<String, TrackedObject> nameToTrackedObject,
        boolean batchMode
    ) {
        for (String apiProxyName : namesOfNewIntegrationObjects) {

            TrackedObject relatedTrackedObject = nameToTrackedObject.get(apiProxyName);
            CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
            cpiIntegrationObjectData.setExternalId(relatedTrackedObject.getExternalId());
            cpiIntegrationObjectData.setTechnicalName(apiProxyName);
            cpiIntegrationObjectData.setDisplayedName(apiProxyName);
            cpiIntegrationObjectData.setCreationDate(relatedTrackedObject.getCreationDate());
            cpiIntegrationObjectData.setCreatedBy(relatedTrackedObject.getChangeBy());
            cpiIntegrationObjectData.setHasGarravanPolicies(relatedTrackedObject.getDeserializedAdditionalData().isHasGarravanPolicies());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(relatedTrackedObject.getId());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setApiProxyBaseUrl(
                relatedTrackedObject.getDeserializedAdditionalData().getApiProxyBaseUrl()
            );
            // The tracked object id and base URL were set on the deserialized form, so they must
            // be serialized here to be stored by the insert.
            cpiIntegrationObjectData.serializeAdditionalData();

            IntegrationObject integrationObject = new IntegrationObject();
            integrationObject.setOrganizationId(agent.getOrganizationId());
            integrationObject.setAgentId(agent.getId());
            // The same name hash as in processIntegrationObjects, so the next run finds this
            // object among the active hashes and updates it instead of creating it again. The
            // title holds the proxy name that updateIntegrationObjects uses to find the tracked
            // object again.
            integrationObject.setHash(CpiIntegrationObjectData.buildHash(apiProxyName));
            integrationObject.setTitle(apiProxyName);
            integrationObject.setTrackedObjectGroupId(relatedTrackedObject.getGroupId());
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setObjectData(cpiIntegrationObjectData);
            integrationObject.setObjectType(objectType);
            integrationObject.setHcpObjectDataId(cpiIntegrationObjectData.getId());

            cpiIntegrationObjectDataDao.insert(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.insert(integrationObject, batchMode);
        }
    }

    /**
     * Only fields that follow the tracked object are refreshed: sync date, type, group, policy
     * flag, tracked object id and base URL. Names, external id and creation data set at creation
     * stay as they are.
     */
    private void updateIntegrationObjects(
        List<String> namesOfIntegrationObjectsForUpdate,
        Agent agent,
        IntegrationObjectType integrationObjectType,
        Map<String, TrackedObject> objectHeaderToTrackedObject,
        boolean batchMode
    ) {
        IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setIntegrationObjectHashes(Utils.getValuesList(namesOfIntegrationObjectsForUpdate, CpiIntegrationObjectData::buildHash));
        // Asks the search to load each object's data as well, since that data is changed and
        // updated below.
        searchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);

        for (IntegrationObject preparedIntegrationObject : integrationObjects) {
            preparedIntegrationObject.setLastSynchronizationDate(new Date());
            preparedIntegrationObject.setObjectType(integrationObjectType);
            // Matches back by title, which createIntegrationObjects set to the proxy name that
            // keys this map.
            TrackedObject relatedTrackedObject = objectHeaderToTrackedObject.get(preparedIntegrationObject.getTitle());
            preparedIntegrationObject.setTrackedObjectGroupId(relatedTrackedObject.getGroupId());

            CpiIntegrationObjectData cpiIntegrationObjectData = preparedIntegrationObject.getCpiIntegrationObjectData();
            cpiIntegrationObjectData.setHasGarravanPolicies(relatedTrackedObject.getDeserializedAdditionalData().isHasGarravanPolicies());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(relatedTrackedObject.getId());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setApiProxyBaseUrl(
                relatedTrackedObject.getDeserializedAdditionalData().getApiProxyBaseUrl()
            );

            // Serializing first makes the edits to the deserialized data part of the stored
            // update.
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.update(preparedIntegrationObject, batchMode);
        }
    }
}
