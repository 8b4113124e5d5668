/*
 * Links an agent's not synchronized transport items to tracked objects and sets each item's status
 * and error message. The entry method loads the items, then follows each item's source transport
 * item to the source's tracked object to learn the object type. It then picks one of three
 * matching strategies: by the transport's external id and Xi reference metadata for items flagged
 * as pro transports with external transport management, by correlation external version id for
 * integration advisory types, or by object name and modification date otherwise. The strategies
 * only change the item in memory, and the entry method saves it afterwards. A failure on one item
 * is logged and added as a warning to the synchronization result, and the loop moves on to the
 * next item.
 */
package com.garravan.irt.changetracking.synchronization.execution.handler;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class NotSynchronizedTransportItemsHandler {

    private final TrackedObjectDao trackedObjectDao;
    private final TransportDao transportDao;
    private final SecurityContentCredentialDao securityContentCredentialDao;
    /**
     * Used only to record per-item failures as warnings under the synchronization id.
     */
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;

    /**
     * Camel fills both parameters from the message headers "synchronizationId" and "agent"; agent
     * must be non-null because its id is read at once. The lookups chain target item to source
     * item id, then source item to tracked object id, then id to tracked object, so the type of an
     * item is known only if every hop resolves.
     */
    public void checkNotSynchronizedTransportItems(@Header("synchronizationId") String synchronizationId, @Header("agent") Agent agent) {
        log.debug("#checkNotSynchronizedTransportItems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // Starts the transport DAO's batch session before any of the reads and per-item updates
        // below.
        transportDao.initBatchSession();
        List<TransportItem> notSynchronizedTransportItems = transportDao.getTransportItemsNotHavingTrackedObjectIdByAgentId(agent.getId());
        // Null or empty means nothing to do: the method returns without updates or warnings.
        if (CollectionUtils.isEmpty(notSynchronizedTransportItems)) {
            log.debug("Not synchronized transport items were not found for agent {}", agent.getSystemId());
            return;
        }

        // Keyed by the unsynchronized item's id, valued by the id of the transport item it was
        // created from.
        Map<String, String> targetTransportItemToSourceTransportItemMap = Utils.buildMapFromList(
            notSynchronizedTransportItems,
            AbstractEntity::getId,
            TransportItem::getSourceTransportItemId
        );
        // The set removes duplicates, so several items sharing one source cause only one lookup;
        // e.g. three items pointing at two sources query two ids.
        Set<String> sourceTransportItemIds = new HashSet<>(targetTransportItemToSourceTransportItemMap.values());
        List<TransportItem> sourceTransportItems = transportDao.getTransportItemsByIds(new ArrayList<>(sourceTransportItemIds));

        // Second hop: source item id to the tracked object that source item is linked to.
        Map<String, String> sourceTransportItemIdToTrackedObjectIdMap = Utils.buildMapFromList(
            sourceTransportItems,
            AbstractEntity::getId,
            TransportItem::getTrackedObjectId
        );
        Set<String> trackedObjectIds = new HashSet<>(sourceTransportItemIdToTrackedObjectIdMap.values());
        // The tracked object search is limited to the agent's organization, so a source object
        // outside it leaves the type unresolved.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        // getSelf as the value function turns the list into an id-to-object lookup.
        Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildMapFromList(
            trackedObjects,
            AbstractEntity::getId,
            TrackedObject::getSelf
        );

        // Each item is handled in its own try block, so one failure does not stop the rest.
        for (TransportItem notSynchronizedTransportItem : notSynchronizedTransportItems) {
            try {
                // Stays null when the source item was not loaded or its tracked object was not
                // found; the strategies receive that null type.
                TrackedObjectType trackedObjectType = null;
                if (sourceTransportItemIdToTrackedObjectIdMap.containsKey(notSynchronizedTransportItem.getSourceTransportItemId()) &&
                    idToTrackedObjectMap.containsKey(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId()))) {
                    trackedObjectType = idToTrackedObjectMap.get(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId())).getObjectType();
                }
                // This flag is checked before the type, so a flagged integration advisory item
                // still goes to the transport strategy.
                if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                    tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
                } else if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObjectType)) {
                    tryToFindIntegrationAdvisoryObjectUsingCorrelationExternalVersionId(agent, notSynchronizedTransportItem, trackedObjectType, true);
                } else {
                    tryToFindRelatedObjectUsingObjectModificationDate(agent, notSynchronizedTransportItem, trackedObjectType);
                }
                // Saved after every strategy, also when the strategy changed nothing; a failing
                // save is caught below like any other error.
                transportDao.updateTransportItem(notSynchronizedTransportItem);
            } catch (Exception ex) {
                // Only the root cause is put in the message, and the item is not saved for this
                // round.
                String errorMessage = String.format(
                    "Error occurred while processing not synchronized transport item %s (agent: %s): %s",
                    notSynchronizedTransportItem, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                // The same text that was logged is attached to the running synchronization as a
                // warning.
                trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }

    /**
     * Matches by name, then keeps only non-deleted candidates whose last change date equals the
     * item's object modification date. Sets tracked object id and status on a match, marks revert
     * failures, copies a security content credential when one is given, and falls back to the
     * transport strategy for flagged items.
     */
    private void tryToFindRelatedObjectUsingObjectModificationDate(Agent agent, TransportItem notSynchronizedTransportItem, TrackedObjectType trackedObjectType) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria;
        // Scenarios use a name filter built from the object name with "|%" appended instead of an
        // exact name match.
        if (trackedObjectType != null && trackedObjectType.equals(TrackedObjectType.SCENARIO)) {
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                    .agentId(agent.getId())
                    .objectTypes(Collections.singletonList(trackedObjectType))
                    .trackedObjectFilter(
                            TrackedObjectFilter.builder(agent.getOrganizationId())
                                    .name(notSynchronizedTransportItem.getObjectName() + "|%")
                                    .build()
                    ).build();

        } else {
            // Other types match the exact object name; the type filter gets null when the type is
            // unknown.
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                                                                     .agentId(agent.getId())
                                                                     .objectTypes(trackedObjectType != null ? Collections.singletonList(trackedObjectType) : null)
                                                                     .objectNames(Collections.singletonList(notSynchronizedTransportItem.getObjectName()))
                                                                     .build();
        }
        // The full result is kept because the revert check below looks at all versions, deleted
        // ones too.
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        List<TrackedObject> relatedTrackedObjects = new ArrayList<>();
        for (TrackedObject foundTrackedObject : foundTrackedObjects) {
            // Each found object must have a last change date, since equals is called on it; equal
            // dates plus not deleted make a candidate.
            if (foundTrackedObject.getLastChangeDate().equals(notSynchronizedTransportItem.getObjectModificationDate()) && !foundTrackedObject.isDeleted()) {
                relatedTrackedObjects.add(foundTrackedObject);
            }
        }
        TrackedObject relatedTrackedObject = null;
        // One candidate is used directly, several go to disambiguation by transport, and none
        // leaves the match null.
        if (CollectionUtils.size(relatedTrackedObjects) == 1) {
            relatedTrackedObject = relatedTrackedObjects.get(0);
        } else if (CollectionUtils.size(relatedTrackedObjects) > 1) {
            relatedTrackedObject = getRelevantRelatedTrackedObjectFromList(agent, notSynchronizedTransportItem, relatedTrackedObjects);
        }

        // a rollback without a prior state must delete the object, so a still existing last version means the revert failed
        TrackedObject lastVersion = foundTrackedObjects.stream().filter(trackedObject -> trackedObject.getNextVersionId() == null).findFirst().orElse(null);
        // Checked before the match, so a revert failure wins even when a matching version was
        // found. The message takes the first found object's name; the list is non-empty here
        // because lastVersion came from it.
        if (lastVersion != null && !lastVersion.isDeleted() &&
            notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback() &&
            StringUtils.isBlank(notSynchronizedTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERT_FAILED);
            notSynchronizedTransportItem.setErrorMessage(String.format("Couldn't delete object with name %s during reverting", foundTrackedObjects.get(0).getName()));
        } else if (relatedTrackedObject != null) {
            log.debug(
                "Found matching tracked object for not synchronized transport item. Agent: {}. Tracked Object: {}. Transport Item: {}",
                agent.getSystemId(), relatedTrackedObject, notSynchronizedTransportItem
            );
            // Precedence: an item handled by another transport item beats a rollback, which beats
            // a normal import.
            TransportItemStatus status;
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().getTransportItemIdThatHandledTransportForCurrentItem() != null) {
                status = TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT;
            } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
                status = TransportItemStatus.REVERTED;
            } else {
                status = TransportItemStatus.IMPORTED_SUCCESSFULLY;
            }
            notSynchronizedTransportItem.setTrackedObjectId(relatedTrackedObject.getId());
            notSynchronizedTransportItem.setStatus(status);
            notSynchronizedTransportItem.setErrorMessage(null);
            // Only for security content types with a source credential id: a new credential row
            // tied to the matched object gets the source credential's value. A missing source
            // credential is skipped quietly.
            if (TrackedObjectType.isSecurityContentObject(trackedObjectType) &&
                notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId() != null) {

                SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectById(notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId());
                if (sourceSecurityContentCredential != null) {
                    SecurityContentCredential targetSecurityContentCredential = new SecurityContentCredential();
                    targetSecurityContentCredential.setTrackedObjectId(relatedTrackedObject.getId());
                    targetSecurityContentCredential.setCredential(sourceSecurityContentCredential.getCredential());
                    securityContentCredentialDao.insert(targetSecurityContentCredential);
                }
            }
        } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERTED);
            notSynchronizedTransportItem.setErrorMessage(null);
        } else {
            log.debug(
                "Matching tracked object for not synchronized transport item wasn't found.  Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            // Without a match, flagged items get a second try by transport; other items are left
            // as they were.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
            }
        }
    }

    /**
     * Searches non-deleted objects of the agent by the item's correlation external version id,
     * with the type filter when known. The first result is taken without checking how many came
     * back. No result leaves the item untouched, so it stays unsynchronized and is picked up again
     * on a later run.
     */
    private void tryToFindIntegrationAdvisoryObjectUsingCorrelationExternalVersionId(
        Agent agent,
        TransportItem notSynchronizedTransportItem,
        TrackedObjectType trackedObjectType,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria
            .builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(trackedObjectType != null ? Collections.singletonList(trackedObjectType) : null)
            .correlationExternalVersionIds(Collections
                .singletonList(notSynchronizedTransportItem.getDeserializedAdditionalData().getCorrelationExternalVersionId()))
            .isDeleted(false)
            .build();
        // batchMode is passed through to the DAO; the entry method always passes true.
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        TrackedObject relatedTrackedObject = null;
        if (CollectionUtils.isNotEmpty(foundTrackedObjects)) {
            relatedTrackedObject = foundTrackedObjects.get(0);
        }
        if (relatedTrackedObject != null) {
            log.debug(
                "Found matching tracked object for not synchronized transport item. Agent: {}. Tracked Object: {}. Transport Item: {}",
                agent.getSystemId(), relatedTrackedObject, notSynchronizedTransportItem
            );
            TransportItemStatus status;
            // No rollback branch here: only handled-by-another or imported successfully.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().getTransportItemIdThatHandledTransportForCurrentItem() != null) {
                status = TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT;
            } else {
                status = TransportItemStatus.IMPORTED_SUCCESSFULLY;
            }
            notSynchronizedTransportItem.setTrackedObjectId(relatedTrackedObject.getId());
            notSynchronizedTransportItem.setStatus(status);
            notSynchronizedTransportItem.setErrorMessage(null);
        }
    }

    /**
     * Looks up the item's transport in the agent's organization; it must exist, since its external
     * id is read without a null check. Exactly one non-deleted tracked object must have that
     * external id; zero or several set OBJECT_NOT_FOUND. The match's Xi reference metadata is then
     * searched for the item's external object id.
     */
    private void tryToFindRelatedObjectUsingTransport(Agent agent, TransportItem notSynchronizedTransportItem, TrackedObjectType trackedObjectType) {
        Transport transport = transportDao.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(transport.getExternalId()));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> transportTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            log.debug(
                "Matching transport tracked object wasn't found for not synchronized transport item. Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            // addErrorMessage is used here rather than setErrorMessage, so earlier messages on the
            // item are kept.
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find transport tracked object by external id %s", transport.getExternalId()));
        } else if (CollectionUtils.size(transportTrackedObjects) > 1) {
            log.debug(
                "Found {} transport tracked objects for not synchronized transport item which is unexpected. Agent: {}. Transport Item: {}",
                CollectionUtils.size(transportTrackedObjects), agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find unique transport tracked object by external id %s", transport.getExternalId()));
        } else {
            TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
            XiReferenceMetadata relatedXiReferenceMetadata = null;
            // The first metadata entry whose object id equals the item's external object id wins;
            // each entry must have a non-null object id.
            for (XiReferenceMetadata xiReferenceMetadata : transportTrackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList()) {
                if (xiReferenceMetadata.getObjectId().equals(notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId())) {
                    relatedXiReferenceMetadata = xiReferenceMetadata;
                    break;
                }
            }
            if (relatedXiReferenceMetadata == null) {
                log.debug(
                    "Matching link wasn't found for not synchronized transport item. Agent: {}. Transport Item: {}",
                    agent.getSystemId(), notSynchronizedTransportItem
                );
                notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
                notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find link by id %s (type: %s, agent: %s) ",
                    notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId(),
                    trackedObjectType, agent.getSystemId()
                ));
            } else {
                // Fresh criteria: the object id and the version id, each joined with the software
                // component id, identify the linked object.
                trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                trackedObjectSearchCriteria.setAgentId(agent.getId());
                trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(relatedXiReferenceMetadata.getObjectId(), relatedXiReferenceMetadata.getSwcId())
                ));
                trackedObjectSearchCriteria.setExternalVersionAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(relatedXiReferenceMetadata.getVersionId(), relatedXiReferenceMetadata.getSwcId())
                ));
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> relatedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
                // A found object gives the item its tracked object id; with several, the first is
                // used.
                if (CollectionUtils.isNotEmpty(relatedTrackedObjects)) {
                    notSynchronizedTransportItem.setTrackedObjectId(relatedTrackedObjects.get(0).getId());
                } else {
                    // Without a linked object the metadata is kept on the item instead: it is set
                    // on the deserialized additional data and then serialized back, so the save in
                    // the entry method stores it.
                    notSynchronizedTransportItem.getDeserializedAdditionalData().setXiReferenceMetadata(relatedXiReferenceMetadata);
                    notSynchronizedTransportItem.serializeAdditionalData();
                }
                // Both paths above count as imported successfully, so a found link is enough even
                // without a linked tracked object.
                notSynchronizedTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                notSynchronizedTransportItem.setErrorMessage(null);
            }
        }
    }

    /**
     * Picks one of several name-and-date candidates using the transport's tracked object. Every
     * fallback returns the first candidate, so the DAO's result order decides when nothing
     * matches. Example: candidates A with key K1 and B with key K2, and a linked set {K2}, give B;
     * a linked set {K3} gives A.
     */
    private TrackedObject getRelevantRelatedTrackedObjectFromList(Agent agent, TransportItem notSynchronizedTransportItem, List<TrackedObject> relatedTrackedObjects) {
        Transport transport = transportDao.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
        if (transport.getExternalId() == null) {
            log.warn("several related tracked objects were found for {} but transport {} doesn't have externalId. So the first related tracked object will be used", notSynchronizedTransportItem.getObjectName(), transport.getTechnicalTransportId());
            return relatedTrackedObjects.get(0);
        }
        TrackedObjectSearchCriteria transportTrackedObjectsSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        transportTrackedObjectsSearchCriteria.setAgentId(agent.getId());
        // Unlike the transport strategy, which searches by external id, this searches by external
        // version id equal to the transport's external id.
        transportTrackedObjectsSearchCriteria.setExternalVersionIds(Collections.singletonList(transport.getExternalId()));
        List<TrackedObject> transportTrackedObjects = trackedObjectDao.searchByCriteria(transportTrackedObjectsSearchCriteria);
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            log.warn("several related tracked objects were found for {} but transport tracked objects with external version id {} were not found. So the first related tracked object will be used", notSynchronizedTransportItem.getObjectName(), transport.getTechnicalTransportId());
            return relatedTrackedObjects.get(0);
        } else {
            // Only the first transport tracked object is used, even if several are found.
            TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
            Set<String> linkedTrackedObjectExternalVersionAndSwcIds = transportTrackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds();
            if (linkedTrackedObjectExternalVersionAndSwcIds == null) {
                log.warn("several related tracked objects were found for {} but transport tracked object {} doesn't have linkedTrackedObjectExternalVersionAndSwcIds. So the first related tracked object will be used", notSynchronizedTransportItem.getObjectName(), transportTrackedObject.getName());
                return relatedTrackedObjects.get(0);
            } else {
                TrackedObject relatedTrackedObject = null;
                for (TrackedObject currentRelatedTrackedObject : relatedTrackedObjects) {
                    // The candidate's external id and software component id key is tested against
                    // the transport object's linked set; the first hit wins.
                    if (linkedTrackedObjectExternalVersionAndSwcIds.contains(currentRelatedTrackedObject.getExternalIdAndSwcId())) {
                        relatedTrackedObject = currentRelatedTrackedObject;
                        break;
                    }
                }
                if (relatedTrackedObject == null) {
                    log.warn("several related tracked objects were found for {} but none of them match transport tracked object {} by external version id. So the first related tracked object will be used", notSynchronizedTransportItem.getObjectName(), transportTrackedObject.getName());
                    relatedTrackedObject = relatedTrackedObjects.get(0);
                }
                return relatedTrackedObject;
            }
        }
    }

}
