/*
 * Builds the change pairs for one agent and one object type by comparing the objects last
 * registered in the DAO with the TPM object metadata fetched from the retriever. The type-based
 * entry point loads the last registered objects keyed by name, fetches the metadata and passes
 * both to the overload. The overload first pairs each fetched object with its registered
 * counterpart, removing matched names from the map. It then turns the registered entries still
 * left in the map into deletion pairs, so the map it receives must be mutable and the two steps
 * must run in this order.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm.retriever.CloudTpmRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.VersionComparator;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectsMapFromList;
import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.isIntegrationAdvisoryObject;
import static com.garravan.irt.common.model.util.VersionComparator.isNewVersionLower;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectTypeSynchronizationService {

    private final TrackedObjectDao trackedObjectDao;
    private final CloudTpmRetriever cloudTpmRetriever;

    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent, TrackedObjectType objectType) {
        log.debug("#prepareTpmObjectsForSync: agent={}", agent);
        boolean batchModeActive = false;

        // Selects the objects of this agent's organization and agent id, for the single requested
        // type, limited to last objects.
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(objectType, agent), batchModeActive);

        Map<String, TrackedObject> lastRegisteredVersionsMap;
        // Advisory types can register several last objects under one name; the merge keeps the
        // first one only when the second's version is lower. For example, with first 1.0.2 and
        // second 1.0.1 the first is kept, and with equal versions the second wins.
        if (isIntegrationAdvisoryObject(objectType)) {
            // for duplicate names keep the object with the higher version
            lastRegisteredVersionsMap = lastRegisteredVersions.stream().collect(
                    Collectors.toMap(trackedObject -> trackedObject.getName(), Function.identity(), (firstElement, secondElement) -> isNewVersionLower(secondElement.getVersion(), firstElement.getVersion()) ? firstElement : secondElement)
            );
        } else {
            // Without a merge function, Collectors.toMap throws IllegalStateException on a
            // duplicate name, so other types must have unique names here.
            lastRegisteredVersionsMap = lastRegisteredVersions.stream().collect(
                    Collectors.toMap(trackedObject -> trackedObject.getName(), Function.identity())
            );
        }

        List<TpmObjectMetadata> tpmObjectsMetadataList = cloudTpmRetriever.retrieveTpmObjectsPerType(objectType, agent);
        log.debug("fetched tpmObjectsMetadataList: tpmObjectsMetadataList size = {}, objectType = {}, agent = {}", tpmObjectsMetadataList.size(), objectType, agent);

        // Hands over the freshly built map, which the overload mutates.
        return prepareTpmObjectsForSync(agent, tpmObjectsMetadataList, lastRegisteredVersionsMap);
    }

    /**
     * Entries matched by name are removed from lastRegisteredVersionsMap, so the caller's map no
     * longer holds them afterwards.
     */
    public List<ObjectVersionsPair> prepareTpmObjectsForSync(Agent agent, List<TpmObjectMetadata> tpmObjectsMetadataList, Map<String, TrackedObject> lastRegisteredVersionsMap) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = createObjectVersionsPairs(tpmObjectsMetadataList, lastRegisteredVersionsMap, agent);

        // Must follow pair creation: only names that no fetched object matched are left in the map
        // to be reported as deleted.
        setTypeObjectIsDeleted(cttPreparedTrackedObjects, lastRegisteredVersionsMap, agent);

        return cttPreparedTrackedObjects;
    }

    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType objectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectSearchCriteria;
    }

    /**
     * Produces exactly one pair per metadata entry, in input order, and consumes matching map
     * entries as it goes.
     */
    private List<ObjectVersionsPair> createObjectVersionsPairs(List<TpmObjectMetadata> tpmObjectsMetadata,
                                                               Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                               Agent agent) {
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();

        for (TpmObjectMetadata tpmObjectMetadata : tpmObjectsMetadata) {
            TrackedObject newTrackedObjectVersion = CloudTpmTrackedObjectsFactory.createTpmTrackedObject(tpmObjectMetadata, agent);
            ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion);
            // Only agreement pairs carry the raw metadata alongside the converted object.
            if (newTrackedObjectVersion.getObjectType() == TrackedObjectType.CLOUD_AGREEMENT) {
                objectVersionsPair.setCloudAgreementMetadata(tpmObjectMetadata);
            }
            cttPreparedTrackedObjects.add(objectVersionsPair);
        }

        return cttPreparedTrackedObjects;
    }

    /**
     * Receives the map after matching, so every value here is a registered object with no fetched
     * counterpart; pairs are appended to the given list.
     */
    private void setTypeObjectIsDeleted(List<ObjectVersionsPair> cttPreparedTrackedObjects,
                                        Map<String, TrackedObject> lastRegisteredVersionsMap,
                                        Agent agent) {

        List<TrackedObject> integrationAdvisoryTrackedObjects = new ArrayList<>();
        List<TrackedObject> nonIntegrationAdvisoryTrackedObjects = new ArrayList<>();

        for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
            if (isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
                integrationAdvisoryTrackedObjects.add(trackedObject);
            } else {
                nonIntegrationAdvisoryTrackedObjects.add(trackedObject);
            }
        }

        // Registered objects already flagged deleted are skipped, so a deletion is not reported
        // again on every run.
        for (TrackedObject trackedObject : nonIntegrationAdvisoryTrackedObjects) {
            if (!trackedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(trackedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
        }

        // Advisory deletions are decided per group: one extra query loads all of the agent's
        // objects in the leftover group ids, not only last objects, grouped by group id.
        if (CollectionUtils.isNotEmpty(integrationAdvisoryTrackedObjects)) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setGroupIds(getValuesList(integrationAdvisoryTrackedObjects, TrackedObject::getGroupId));
            Map<String, List<TrackedObject>> groupIdToTrackedObjects = buildIdToObjectsMapFromList(
                    trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria),
                    TrackedObject::getGroupId
            );

            for (TrackedObject integrationAdvisoryTrackedObject : integrationAdvisoryTrackedObjects) {
                List<TrackedObject> integrationAdvisoryObjectsInGroup = groupIdToTrackedObjects.get(integrationAdvisoryTrackedObject.getGroupId());
                // A deletion pair is emitted only while at least one object in the group is not
                // yet deleted; a group whose members are all deleted yields nothing.
                boolean allObjectsInGroupAreDeleted = integrationAdvisoryObjectsInGroup.stream().allMatch(TrackedObject::isDeleted);
                if (!allObjectsInGroupAreDeleted) {
                    ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                    objectVersionsPair.setOldVersionObject(integrationAdvisoryTrackedObject);
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        }
    }

    /**
     * Looks up the registered object by name and removes it on a match, which is how unmatched
     * names survive for the deletion pass.
     */
    private ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap,
                                                       TrackedObject newTrackedObjectVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        if (lastRegisteredVersionsMap.containsKey(newTrackedObjectVersion.getName())) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(newTrackedObjectVersion.getName());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // Operator precedence reads this as (non-advisory and newer change date) or (B2B
            // scenario whose activation flag differs). A B2B scenario can therefore count as
            // updated with an unchanged date when it was only activated or deactivated.
            if (!isIntegrationAdvisoryObject(newTrackedObjectVersion.getObjectType())
                    && newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
                    || CLOUD_B2B_SCENARIO.equals(newTrackedObjectVersion.getObjectType()) && !Objects.equals(
                    newTrackedObjectVersion.getDeserializedAdditionalData().isActivated(),
                    lastRegisteredVersion.getDeserializedAdditionalData().isActivated())) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            } else if (isIntegrationAdvisoryObject(newTrackedObjectVersion.getObjectType())) {
                // For advisory objects a change needs a newer change date or a lower new version
                // number, and in addition either a different external version id or not both
                // statuses being Active.
                boolean isNewVersionLower = VersionComparator.isNewVersionLower(newTrackedObjectVersion.getVersion(), lastRegisteredVersion.getVersion());
                boolean isExternalVersionIdEqual = newTrackedObjectVersion.getExternalVersionId().equals(lastRegisteredVersion.getExternalVersionId());
                boolean integrationAdvisoryObjectStatusExistsTransitionedFromActiveToActive =
                        newTrackedObjectVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus() != null
                                && lastRegisteredVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus() != null
                                && newTrackedObjectVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus().equalsIgnoreCase("Active")
                                && lastRegisteredVersion.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus().equalsIgnoreCase("Active");
                // For example, a newer change date with the same external version id and both
                // statuses Active gives no type here, while the same case with one status null or
                // not Active is marked updated. When the condition fails, no type is assigned on
                // this path.
                if ((newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())
                        || isNewVersionLower) && (!isExternalVersionIdEqual || !integrationAdvisoryObjectStatusExistsTransitionedFromActiveToActive)
                ) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        } else {
            // A name with no registered counterpart is always treated as newly created.
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        // Applied last, so it overrides whatever type was chosen above for the object types that
        // the enum marks as initially undefined.
        if (TrackedObjectType.isInitiallyUndefinedObjectVersionPairType(newTrackedObjectVersion.getObjectType())) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.UNDEFINED);
        }
        return objectVersionsPair;
    }
}
