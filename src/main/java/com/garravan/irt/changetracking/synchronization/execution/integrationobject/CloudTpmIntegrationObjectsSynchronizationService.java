/*
 * Brings an agent's stored B2B scenario integration objects into line with the latest tracked B2B
 * scenarios after a change-tracking synchronization run. syncWithAgent collects the scenario ids
 * touched by that run, including scenarios that are parents of created or updated iFlows, and
 * loads the matching latest scenarios and integration objects. processIntegrationObjects sorts
 * each scenario into create, update or restore, and any integration object left unmatched is
 * flagged deleted. Each created or updated object gets a B2BScenarioObjectData snapshot built from
 * the scenario's agreement and its children, the partner-directory string parameters and the
 * linked iFlows. All DAO and search calls share the batch-mode flag and run inside the one
 * transaction of syncWithAgent.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class CloudTpmIntegrationObjectsSynchronizationService {

    private final IntegrationObjectDao integrationObjectDao;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Compiled once in the constructor from the configured expression and reused for every
     * AGREEMENT_PLAIN_ID parameter; an invalid expression makes Pattern.compile throw, so the bean
     * cannot be created.
     */
    private final Pattern agreementPlainIdRegex;

    private final TrackedObjectSearchService trackedObjectSearchService;

    public CloudTpmIntegrationObjectsSynchronizationService(
            IntegrationObjectDao integrationObjectDao,
            TrackedObjectDao trackedObjectDao,
            TrackedObjectModelInitializationService trackedObjectModelInitializationService,
            CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao,
            IntegrationObjectSearchService integrationObjectSearchService,
            @Value("${irt.ctt.agreement-plain-id-regexp:^(?<senderAdapterType>.*?)(?=-)-(?<senderDocumentStandard>.*?)(?=--)--(?<senderDocumentVersion>.*?)(?=-)-(?<initiatorSenderId>.*?)(?=-)-(?<initiatorSenderQualifier>.*?)(?=----)----(?<initiatorReceiverId>.*?)(?=-)-(?<initiatorReceiverQualifier>.*?)(?=----)----(?<senderMessageType>.*?)$}") String agreementPlainIdRegexString,
            TrackedObjectSearchService trackedObjectSearchService) {
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.trackedObjectDao = trackedObjectDao;
        this.cpiIntegrationObjectDataDao = cpiIntegrationObjectDataDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        // The default expression splits on runs of one, two or four hyphens with lazy groups, e.g.
        // "AS2-EDIFACT--D96A-S1-ZZ----R1-ZZ----ORDERS" gives senderAdapterType AS2,
        // senderDocumentStandard EDIFACT, senderDocumentVersion D96A, initiatorSenderId S1,
        // initiatorSenderQualifier ZZ, initiatorReceiverId R1, initiatorReceiverQualifier ZZ and
        // senderMessageType ORDERS.
        this.agreementPlainIdRegex = Pattern.compile(agreementPlainIdRegexString);
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * Runs as one transaction, so the IllegalStateException for virtual agents, like any other
     * runtime exception here, rolls back by Spring's default rule.
     */
    @Transactional
    public void syncWithAgent(Agent agent, CttSynchronizationResult synchronizationResult) {
        log.debug("#syncWithAgent: agent={}", agent.getSystemId());

        // Fixed to true, so every DAO and search call below runs in batch mode on the session
        // opened on the next line.
        boolean batchMode = true;
        trackedObjectDao.initBatchSession();

        if (agent.isVirtual()) {
            throw new IllegalStateException("Synchronization is not supported for virtual agents. You can change 'virtual' attribute on the Agents Configuration view.");
        }

        // May be null when the run produced no iFlow entry; the helper then returns an empty list.
        CttSynchronizationResultItem iflowResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CPI_IFLOW);
        List<String> b2bScenarioTrackedObjectIdsRelatedToChangedIFlows = getB2bScenarioTrackedObjectIdsRelatedToIFlows(iflowResultItem);

        CttSynchronizationResultItem b2bScenarioResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CLOUD_B2B_SCENARIO);

        // A set, because an id can come both from the scenario result and from an iFlow's parent
        // lookup and must be loaded only once.
        Set<String> b2bScenarioTrackedObjectIdsToSync = new HashSet<>();
        if (b2bScenarioResultItem != null) {
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getCreatedObjectIds());
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getDeletedObjectIds());
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getNewVersionIds());
            // Deleted and effectively equal ids are included too, so a scenario deleted in the
            // tracker is still loaded and can keep its integration object from being matched as
            // active.
            b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioResultItem.getEffectivelyEqualObjectIds());
        }
        b2bScenarioTrackedObjectIdsToSync.addAll(b2bScenarioTrackedObjectIdsRelatedToChangedIFlows);

        boolean synchronizeIntegrationObjectsForcibly = agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly();

        // Without forced mode and with no touched scenarios there is nothing to reconcile, so the
        // method returns before any search.
        if (!synchronizeIntegrationObjectsForcibly && b2bScenarioTrackedObjectIdsToSync.isEmpty()) {
            return;
        }

        // In forced mode the id list is ignored and every latest non-deleted scenario of the agent
        // is loaded; otherwise only the listed ids are loaded, deleted ones included.
        Map<String, TrackedObject> nameToB2bScenarioMap =
                getNameToB2bScenarioMap(agent, new ArrayList<>(b2bScenarioTrackedObjectIdsToSync), synchronizeIntegrationObjectsForcibly, batchMode);

        List<String> hashesOfExistedIntegrationObjects = new ArrayList<>();
        List<String> hashesOfDeletedIntegrationObjects = new ArrayList<>();

        // Integration objects are matched to scenarios through the hash of the scenario name; in
        // forced mode the hash filter is dropped and all B2B scenario integration objects of the
        // agent are returned.
        List<IntegrationObject> b2bScenarioIntegrationObjects =
                getB2bScenarioIntegrationObjects(agent, nameToB2bScenarioMap.values().stream().map(TrackedObject::getName).map(CpiIntegrationObjectData::buildHash).toList(),
                        synchronizeIntegrationObjectsForcibly, batchMode);

        // Splits the loaded objects by their own deleted flag; processIntegrationObjects uses the
        // first list to find updates and the second to find restores.
        for (IntegrationObject b2bScenarioIntegrationObject : b2bScenarioIntegrationObjects) {
            String hash = b2bScenarioIntegrationObject.getHash();
            if (b2bScenarioIntegrationObject.isDeleted()) {
                hashesOfDeletedIntegrationObjects.add(hash);
            } else {
                hashesOfExistedIntegrationObjects.add(hash);
            }
        }

        // processIntegrationObjects removes each hash it matches to an active scenario from
        // hashesOfExistedIntegrationObjects, so it must run before the deletion below. Example:
        // scenarios A (object present), B (object deleted), C (no object) and D (scenario deleted,
        // object present) give present [hA, hD] and deleted [hB]; A is updated, B restored, C
        // created, and only hD remains.
        processIntegrationObjects(hashesOfExistedIntegrationObjects, hashesOfDeletedIntegrationObjects, nameToB2bScenarioMap, agent, batchMode);

        // hashes left here belong to integration objects without an active B2B scenario, so they are marked as deleted
        if (!hashesOfExistedIntegrationObjects.isEmpty()) {
            // In forced mode this covers every non-deleted object of the agent whose name has no
            // active scenario; otherwise only objects among the loaded hashes.
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(),
                    hashesOfExistedIntegrationObjects, new Date(), batchMode);
        }
    }

    private void processIntegrationObjects(List<String> hashesOfExistedIntegrationObjects,
                                           List<String> hashesOfDeletedIntegrationObjects,
                                           Map<String, TrackedObject> nameToB2bScenarioMap,
                                           Agent agent, boolean batchMode) {
        // Loaded once per call and shared by every scenario's snapshot, so the partner and company
        // lookups cost no query per scenario; entities absent from it leave their snapshot fields
        // unset.
        Map<String, TrackedObject> idToBusinessEntityMap = getIdToBusinessEntityMap(agent, batchMode);

        int newCount = 0;
        int restoredCount = 0;

        List<String> namesOfNewIntegrationObjects = new ArrayList<>();
        List<String> namesOfIntegrationObjectsForUpdate = new ArrayList<>();
        List<String> restoredObjectsHashes = new ArrayList<>();

        for (String b2bScenarioName : nameToB2bScenarioMap.keySet()) {
            String hash = CpiIntegrationObjectData.buildHash(b2bScenarioName);
            TrackedObject b2bScenarioTrackedObject = nameToB2bScenarioMap.get(b2bScenarioName);

            // Objects that exist but whose scenario is deleted are skipped here and their hash
            // stays in the list, which makes the caller flag them deleted.
            if (hashesOfExistedIntegrationObjects.contains(hash)) {
                if (!b2bScenarioTrackedObject.isDeleted()) {
                    hashesOfExistedIntegrationObjects.remove(hash);
                    namesOfIntegrationObjectsForUpdate.add(b2bScenarioName);
                }
            } else if (b2bScenarioTrackedObject.isDeleted()) {
                continue;
            } else if (hashesOfDeletedIntegrationObjects.contains(hash)) {
                restoredCount++;
                restoredObjectsHashes.add(hash);
                namesOfIntegrationObjectsForUpdate.add(b2bScenarioName);
            } else {
                newCount++;
                namesOfNewIntegrationObjects.add(b2bScenarioName);
            }
        }

        log.debug("{} new B2B Scenario integration objects will be created, {} B2B Scenario integration objects will be restored", newCount, restoredCount);

        if (!namesOfNewIntegrationObjects.isEmpty()) {
            // Creation, update and restore run in this order; the restore flag change comes last,
            // after the update has rewritten the object data.
            createIntegrationObjects(namesOfNewIntegrationObjects, agent, IntegrationObjectType.B2B_SCENARIO, nameToB2bScenarioMap, idToBusinessEntityMap, batchMode);
        }

        if (!namesOfIntegrationObjectsForUpdate.isEmpty()) {
            updateIntegrationObjects(namesOfIntegrationObjectsForUpdate, agent, IntegrationObjectType.B2B_SCENARIO, nameToB2bScenarioMap, idToBusinessEntityMap, batchMode);
        }

        if (!restoredObjectsHashes.isEmpty()) {
            integrationObjectDao.setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(),
                    restoredObjectsHashes, new Date(), batchMode);
        }
    }

    /**
     * The criteria always restrict to the agent and to B2B_SCENARIO objects; the hash list narrows
     * further only outside forced mode.
     */
    private List<IntegrationObject> getB2bScenarioIntegrationObjects(Agent agent,
                                                                     List<String> b2bScenarioIntegrationObjectHashes,
                                                                     boolean synchronizeIntegrationObjectsForcibly,
                                                                     boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        if (!synchronizeIntegrationObjectsForcibly) {
            integrationObjectSearchCriteria.setIntegrationObjectHashes(b2bScenarioIntegrationObjectHashes);
        }
        return integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
    }

    /**
     * Keys the result by scenario name, which is the technical name and the hash source of the
     * integration object; only the latest version of each scenario is returned.
     */
    private Map<String, TrackedObject> getNameToB2bScenarioMap(Agent agent, List<String> b2bScenarioTrackedObjectIds, boolean synchronizeIntegrationObjectsForcibly, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_B2B_SCENARIO));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        if (!synchronizeIntegrationObjectsForcibly) {
            trackedObjectSearchCriteria.setTrackedObjectIds(b2bScenarioTrackedObjectIds);
        } else {
            trackedObjectSearchCriteria.setIsDeleted(false);
        }
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * Covers the TPM business entity types only, latest and not deleted, keyed by tracked-object
     * id so the child ids returned by the parent-child searches can be looked up directly.
     */
    private Map<String, TrackedObject> getIdToBusinessEntityMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getTpmBusinessEntityObjectTypes());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getId);
    }

    /**
     * Builds one object-data record and one integration object per name; the name must be a key of
     * the scenario map, since a missing entry would fail on the first getter.
     */
    private void createIntegrationObjects(List<String> namesOfNewIntegrationObjects,
                                          Agent agent,
                                          IntegrationObjectType objectType,
                                          Map<String, TrackedObject> b2bScenarioTrackedObjectsMap,
                                          Map<String, TrackedObject> idToBusinessEntityMap,
                                          boolean batchMode) {
        for (String b2bScenarioName : namesOfNewIntegrationObjects) {
            TrackedObject b2bScenarioTrackedObject = b2bScenarioTrackedObjectsMap.get(b2bScenarioName);

            // Built before the object data because it queries the tracker for the agreement,
            // partner directory and iFlows of this scenario.
            B2BScenarioObjectData b2BScenarioObjectData = prepareB2BScenarioObjectData(idToBusinessEntityMap, b2bScenarioTrackedObject, batchMode);

            CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
            cpiIntegrationObjectData.setExternalId(b2bScenarioTrackedObject.getExternalId());
            cpiIntegrationObjectData.setTechnicalName(b2bScenarioName);
            cpiIntegrationObjectData.setDisplayedName(b2bScenarioTrackedObject.getDisplayedName());
            // Creation fields come from the TPM metadata kept in the scenario's additional data,
            // while the modification fields come from the tracker's own change date and author.
            cpiIntegrationObjectData.setCreationDate(b2bScenarioTrackedObject.getDeserializedAdditionalData().getTpmObjectCreatedAt());
            cpiIntegrationObjectData.setCreatedBy(b2bScenarioTrackedObject.getDeserializedAdditionalData().getTpmObjectCreatedBy());
            cpiIntegrationObjectData.setModificationDate(b2bScenarioTrackedObject.getLastChangeDate());
            cpiIntegrationObjectData.setModifiedBy(b2bScenarioTrackedObject.getChangeBy());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(b2bScenarioTrackedObject.getId());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setB2BScenarioObjectData(b2BScenarioObjectData);
            // Called after both additional-data fields are set so the serialized form that is
            // stored is built from them.
            cpiIntegrationObjectData.serializeAdditionalData();

            IntegrationObject integrationObject = new IntegrationObject();
            integrationObject.setOrganizationId(agent.getOrganizationId());
            integrationObject.setAgentId(agent.getId());
            // Uses the same name-based hash that syncWithAgent and processIntegrationObjects match
            // on, so a later run finds this object again.
            integrationObject.setHash(CpiIntegrationObjectData.buildHash(b2bScenarioName));
            integrationObject.setTitle(b2bScenarioName);
            integrationObject.setTrackedObjectGroupId(b2bScenarioTrackedObject.getGroupId());
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setObjectData(cpiIntegrationObjectData);
            integrationObject.setObjectType(objectType);
            integrationObject.setHcpObjectDataId(cpiIntegrationObjectData.getId());

            // The object data is inserted before the integration object that refers to it.
            cpiIntegrationObjectDataDao.insert(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.insert(integrationObject, batchMode);
        }
    }


   /**
    * Reloads the full integration objects, not the lightweight ones from the first search, because
    * their object data is needed and rewritten here.
    */
   private void updateIntegrationObjects(List<String> namesOfIntegrationObjectsForUpdate,
                                         Agent agent,
                                         IntegrationObjectType integrationObjectType,
                                         Map<String, TrackedObject> b2bScenarioTrackedObjectsMap,
                                         Map<String, TrackedObject> idToBusinessEntityMap,
                                         boolean batchMode) {

       IntegrationObjectSearchCriteria searchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        // Only agent and hashes are filtered, not the object type; the type is overwritten to
        // B2B_SCENARIO for each match below.
        searchCriteria.setIntegrationObjectHashes(Utils.getValuesList(namesOfIntegrationObjectsForUpdate, CpiIntegrationObjectData::buildHash));
        // Asks for the object data to be loaded with each integration object, which the loop reads
        // through getCpiIntegrationObjectData.
        searchCriteria.setInitObjectData(true);
        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(searchCriteria, batchMode);

        for (IntegrationObject preparedIntegrationObject : integrationObjects) {
            preparedIntegrationObject.setLastSynchronizationDate(new Date());
            preparedIntegrationObject.setObjectType(integrationObjectType);
            // The scenario is found by the stored technical name, which createIntegrationObjects
            // set to the scenario name.
            TrackedObject b2bScenarioTrackedObject = b2bScenarioTrackedObjectsMap.get(preparedIntegrationObject.getCpiIntegrationObjectData().getTechnicalName());
            preparedIntegrationObject.setTrackedObjectGroupId(b2bScenarioTrackedObject.getGroupId());

            CpiIntegrationObjectData cpiIntegrationObjectData = preparedIntegrationObject.getCpiIntegrationObjectData();
            // Only displayed name, modification data, tracked-object id and the scenario snapshot
            // are refreshed; external id, technical name and creation data keep their first
            // values.
            cpiIntegrationObjectData.setDisplayedName(b2bScenarioTrackedObject.getDisplayedName());
            cpiIntegrationObjectData.setModificationDate(b2bScenarioTrackedObject.getLastChangeDate());
            cpiIntegrationObjectData.setModifiedBy(b2bScenarioTrackedObject.getChangeBy());
            cpiIntegrationObjectData.getDeserializedAdditionalData().setTrackedObjectId(b2bScenarioTrackedObject.getId());

            B2BScenarioObjectData b2BScenarioObjectData = prepareB2BScenarioObjectData(idToBusinessEntityMap, b2bScenarioTrackedObject, batchMode);
            cpiIntegrationObjectData.getDeserializedAdditionalData().setB2BScenarioObjectData(b2BScenarioObjectData);
            // Re-serialized after the new snapshot is set, so the update below writes the
            // refreshed additional data.
            cpiIntegrationObjectData.serializeAdditionalData();
            cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
            integrationObjectDao.update(preparedIntegrationObject, batchMode);
        }
    }


    /**
     * Assembles a fresh snapshot each time, so fields whose source no longer exists stay unset
     * instead of keeping old values.
     */
    private B2BScenarioObjectData prepareB2BScenarioObjectData(Map<String, TrackedObject> idToBusinessEntityMap, TrackedObject b2bScenarioTrackedObject, boolean batchMode) {
        B2BScenarioObjectData b2BScenarioObjectData = new B2BScenarioObjectData();
        b2BScenarioObjectData.setB2bScenarioName(b2bScenarioTrackedObject.getDisplayedName());
        b2BScenarioObjectData.setDirection(b2bScenarioTrackedObject.getDeserializedAdditionalData().getB2bScenarioDirection());
        b2BScenarioObjectData.setInitiator(b2bScenarioTrackedObject.getDeserializedAdditionalData().getInitiator());
        b2BScenarioObjectData.setReactor(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReactor());
        b2BScenarioObjectData.setActivated(b2bScenarioTrackedObject.getDeserializedAdditionalData().isActivated());
        b2BScenarioObjectData.setUpdateStatus(b2bScenarioTrackedObject.getDeserializedAdditionalData().getUpdateStatus());
        b2BScenarioObjectData.setSenderMigMetadata(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderMigMetadata());
        b2BScenarioObjectData.setReceiverMigMetadata(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverMigMetadata());
        b2BScenarioObjectData.setMagMetadata(b2bScenarioTrackedObject.getDeserializedAdditionalData().getMagMetadata());
        b2BScenarioObjectData.setSenderCommunicationChannelMetadata(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderCommunicationChannelMetadata());
        b2BScenarioObjectData.setReceiverCommunicationChannelMetadata(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverCommunicationChannelMetadata());
        b2BScenarioObjectData.setSenderSystemPurpose(b2bScenarioTrackedObject.getDeserializedAdditionalData().getSenderSystemPurpose());
        b2BScenarioObjectData.setReceiverSystemPurpose(b2bScenarioTrackedObject.getDeserializedAdditionalData().getReceiverSystemPurpose());

        // Agreement data is resolved from the scenario's parent agreement, while the partner
        // directory and iFlows are children of the scenario itself.
        handleAgreementsAndTheirChildren(b2BScenarioObjectData, b2bScenarioTrackedObject.getId(), idToBusinessEntityMap, batchMode);

        handlePartnerDirectoryStringParameters(b2BScenarioObjectData, b2bScenarioTrackedObject, batchMode);

        handleIFlows(b2BScenarioObjectData, b2bScenarioTrackedObject, batchMode);
        return b2BScenarioObjectData;
    }

    /**
     * Only the first parent agreement returned is used; with none, all agreement, template,
     * partner and company fields stay unset.
     */
    private void handleAgreementsAndTheirChildren(B2BScenarioObjectData b2BScenarioObjectData, String b2bScenarioTrackedObjectId, Map<String, TrackedObject> idToBusinessEntityMap, boolean batchMode) {
        List<TrackedObjectShortInfo> agreements = trackedObjectSearchService.getLatestNotDeletedParentObjectsByChildIdAndObjectTypes(b2bScenarioTrackedObjectId, Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT), batchMode);
        if (agreements.isEmpty()) {
            return;
        }
        TrackedObjectShortInfo agreement = agreements.get(0);
        b2BScenarioObjectData.setAgreementId(agreement.getName());
        b2BScenarioObjectData.setAgreementName(agreement.getDisplayedName());

        // Template, partners and company are all children of the same agreement, each resolved by
        // its own search.
        handleAgreementTemplates(b2BScenarioObjectData, agreement, batchMode);

        handleTradingPartners(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);

        handleCommunicationPartners(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);

        handleCompanyOrSubsidiary(b2BScenarioObjectData, idToBusinessEntityMap, agreement, batchMode);
    }

    private void handleAgreementTemplates(B2BScenarioObjectData b2BScenarioObjectData, TrackedObjectShortInfo agreement, boolean batchMode) {
        // Only the first template child is used; its name becomes the id field and its displayed
        // name the name field.
        List<TrackedObjectShortInfo> agreementTemplates = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(agreement.getId(), Collections.singletonList(TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE), batchMode);
        if (agreementTemplates.isEmpty()) {
            return;
        }

        TrackedObjectShortInfo agreementTemplate = agreementTemplates.get(0);
        if (agreementTemplate != null) {
            b2BScenarioObjectData.setAgreementTemplateId(agreementTemplate.getName());
            b2BScenarioObjectData.setAgreementTemplateName(agreementTemplate.getDisplayedName());
        }
    }

    /**
     * The search returns short infos only, so the full trading partner with its country is taken
     * from the business entity map.
     */
    private void handleTradingPartners(B2BScenarioObjectData b2BScenarioObjectData, Map<String, TrackedObject> idToBusinessEntityMap, TrackedObjectShortInfo agreement, boolean batchMode) {
        List<TrackedObjectShortInfo> tradingPartners = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(agreement.getId(), Collections.singletonList(TrackedObjectType.CLOUD_TRADING_PARTNER), batchMode);
        if (tradingPartners.isEmpty()) {
            return;
        }

        // Only the first trading partner is used; if it is not in the map, e.g. not a latest
        // non-deleted entity of this agent, nothing is set.
        String tradingPartnerId = tradingPartners.get(0).getId();
        TrackedObject tradingPartnerTrackedObject = idToBusinessEntityMap.get(tradingPartnerId);

        if (tradingPartnerTrackedObject != null) {
            b2BScenarioObjectData.setTradingPartnerId(tradingPartnerTrackedObject.getName());
            b2BScenarioObjectData.setTradingPartnerName(tradingPartnerTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setTradingPartnerCountry(tradingPartnerTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
        }
    }

    private void handleCommunicationPartners(B2BScenarioObjectData b2BScenarioObjectData, Map<String, TrackedObject> idToBusinessEntityMap, TrackedObjectShortInfo agreement, boolean batchMode) {
        // Resolved the same way as trading partners, but for the communication partner fields.
        List<TrackedObjectShortInfo> communicationPartners = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(agreement.getId(), Collections.singletonList(TrackedObjectType.CLOUD_COMMUNICATION_PARTNER), batchMode);
        if (communicationPartners.isEmpty()) {
            return;
        }

        String communicationPartnerId = communicationPartners.get(0).getId();
        TrackedObject communicationPartnerTrackedObject = idToBusinessEntityMap.get(communicationPartnerId);

        if (communicationPartnerTrackedObject != null) {
            b2BScenarioObjectData.setCommunicationPartnerId(communicationPartnerTrackedObject.getName());
            b2BScenarioObjectData.setCommunicationPartnerName(communicationPartnerTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setCommunicationPartnerCountry(communicationPartnerTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
        }
    }

    private void handleCompanyOrSubsidiary(B2BScenarioObjectData b2BScenarioObjectData, Map<String, TrackedObject> idToBusinessEntityMap, TrackedObjectShortInfo agreement, boolean batchMode) {
        // Searches both types at once and uses the first result, whichever type it has.
        List<TrackedObjectShortInfo> companyOrSubsidiaries = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(agreement.getId(), Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY), batchMode);
        if (companyOrSubsidiaries.isEmpty()) {
            return;
        }
        String companyOrSubsidiaryId = companyOrSubsidiaries.get(0).getId();
        TrackedObject companyOrSubsidiaryTrackedObject = idToBusinessEntityMap.get(companyOrSubsidiaryId);

        if (companyOrSubsidiaryTrackedObject != null) {
            b2BScenarioObjectData.setCompanyOrSubsidiaryId(companyOrSubsidiaryTrackedObject.getName());
            b2BScenarioObjectData.setCompanyOrSubsidiaryName(companyOrSubsidiaryTrackedObject.getDisplayedName());
            b2BScenarioObjectData.setCompanyOrSubsidiaryCountry(companyOrSubsidiaryTrackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
            // Records which of the two types matched, so readers of the snapshot can tell a
            // subsidiary from a company profile.
            b2BScenarioObjectData.setRelatedToSubsidiary(TrackedObjectType.CLOUD_SUBSIDIARY == companyOrSubsidiaryTrackedObject.getObjectType());
        }
    }

    private void handlePartnerDirectoryStringParameters(B2BScenarioObjectData b2BScenarioObjectData, TrackedObject b2bScenarioTrackedObject, boolean batchMode) {
        // Only the first partner-directory child of the scenario is used; its name is the prefix
        // of all parameter names queried below.
        List<TrackedObjectShortInfo> partnerDirectoryTrackedObjects = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(b2bScenarioTrackedObject.getId(), Collections.singletonList(TrackedObjectType.PD_PARTNER), batchMode);

        if (partnerDirectoryTrackedObjects.isEmpty()) {
            return;
        }
        TrackedObjectShortInfo partnerDirectoryTrackedObject = partnerDirectoryTrackedObjects.get(0);
        b2BScenarioObjectData.setPdPartner(partnerDirectoryTrackedObject.getName());

        String pdName = partnerDirectoryTrackedObject.getName();

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(b2bScenarioTrackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(b2bScenarioTrackedObject.getAgentId());
        // Parameter names are the partner name, a vertical bar and a fixed suffix; with partner
        // "P1" the first name is "P1|AGREEMENT_PLAIN_ID". Eleven names are asked for, and
        // parameters absent from the tracker leave their fields unset.
        trackedObjectSearchCriteria.setObjectNames(
                Arrays.asList(
                        String.format("%s|AGREEMENT_PLAIN_ID", pdName),
                        String.format("%s|SAP_TPM_SND_Sender_ID", pdName),
                        String.format("%s|SAP_TPM_SND_Receiver_ID", pdName),
                        String.format("%s|SAP_EDI_REC_Sender_ID", pdName),
                        String.format("%s|SAP_EDI_REC_Sender_ID_Qualifier", pdName),
                        String.format("%s|SAP_EDI_REC_Receiver_ID", pdName),
                        String.format("%s|SAP_EDI_REC_Receiver_ID_Qualifier", pdName),
                        String.format("%s|SAP_EDI_REC_Message_Type", pdName),
                        String.format("%s|SAP_EDI_REC_Document_Standard", pdName),
                        String.format("%s|SAP_COM_REC_Adapter_Type", pdName),
                        String.format("%s|SAP_EDI_REC_Message_Version", pdName)
                )
        );
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.STRING_PARAMETER));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> stringParameterTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        for (TrackedObject stringParameterTrackedObject : stringParameterTrackedObjects) {
            String stringParameterName = stringParameterTrackedObject.getName();
            // The payload is loaded and stringified before reading, since the search result does
            // not carry it in string form.
            trackedObjectModelInitializationService.initPayload(stringParameterTrackedObject, batchMode);
            stringParameterTrackedObject.getPayloadEntry().stringifyPayload();

            String stringifiedPayload = stringParameterTrackedObject.getPayloadEntry().getStringifiedPayload();

            // Dispatches on the suffix; a name ending in "_Qualifier" does not end with the
            // shorter "|..._ID" suffixes, so each parameter reaches exactly one branch.
            if (stringParameterName.endsWith("|AGREEMENT_PLAIN_ID")) {
                Matcher matcher = agreementPlainIdRegex.matcher(stringifiedPayload);
                // If the value does not fit the pattern, none of the fields from the plain id are
                // set. Both id groups are not copied here; the ids come from their own parameters
                // in the branches below.
                if (matcher.find()) {
                    b2BScenarioObjectData.setSenderAdapterType(matcher.group("senderAdapterType"));
                    b2BScenarioObjectData.setSenderDocumentStandard(matcher.group("senderDocumentStandard"));
                    b2BScenarioObjectData.setSenderMessageVersion(matcher.group("senderDocumentVersion"));
                    b2BScenarioObjectData.setInitiatorSenderQualifier(matcher.group("initiatorSenderQualifier"));
                    b2BScenarioObjectData.setInitiatorReceiverQualifier(matcher.group("initiatorReceiverQualifier"));
                    b2BScenarioObjectData.setSenderMessageType(matcher.group("senderMessageType"));
                }
            } else if (stringParameterName.endsWith("|SAP_TPM_SND_Sender_ID")) {
                b2BScenarioObjectData.setInitiatorSenderId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_TPM_SND_Receiver_ID")) {
                b2BScenarioObjectData.setInitiatorReceiverId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Receiver_ID")) {
                b2BScenarioObjectData.setReactorReceiverId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Receiver_ID_Qualifier")) {
                b2BScenarioObjectData.setReactorReceiverQualifier(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Sender_ID")) {
                b2BScenarioObjectData.setReactorSenderId(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Sender_ID_Qualifier")) {
                b2BScenarioObjectData.setReactorSenderQualifier(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Message_Type")) {
                b2BScenarioObjectData.setReceiverMessageType(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Document_Standard")) {
                b2BScenarioObjectData.setReceiverDocumentStandard(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_COM_REC_Adapter_Type")) {
                b2BScenarioObjectData.setReceiverAdapterType(stringifiedPayload);
            } else if (stringParameterName.endsWith("|SAP_EDI_REC_Message_Version")) {
                b2BScenarioObjectData.setReceiverMessageVersion(stringifiedPayload);
            }
        }
    }

    /**
     * Links each iFlow child of the scenario to the main, pre or post role by comparing its
     * ProcessDirect sender URLs with the three URLs stored on the scenario.
     */
    private void handleIFlows(B2BScenarioObjectData b2BScenarioObjectData, TrackedObject b2bScenarioTrackedObject, boolean batchMode) {
        List<TrackedObjectShortInfo> iflows = trackedObjectSearchService.getLatestNotDeletedChildObjectsByParentIdAndObjectTypes(b2bScenarioTrackedObject.getId(), Collections.singletonList(TrackedObjectType.CPI_IFLOW), batchMode);
        if (iflows.isEmpty()) {
            return;
        }

        for (TrackedObjectShortInfo iflowShortInfo : iflows) {
            // The full tracked object is loaded for each iFlow because the short info has no
            // sender metadata.
            TrackedObject iflowTrackedObject = trackedObjectDao.getById(iflowShortInfo.getId(), batchMode);

            for (SenderMetadata senderMetadata : iflowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList()) {
                String senderMetadataUrl = senderMetadata.getUrl();
                // Only ProcessDirect senders with a URL are compared; other components and null
                // URLs are skipped.
                if ("ProcessDirect".equals(senderMetadata.getComponentType()) && senderMetadataUrl != null) {
                    if (senderMetadataUrl.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl())) {
                        b2BScenarioObjectData.setMainIflowTechnicalName(iflowTrackedObject.getName());
                    } else if (senderMetadataUrl.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getPreIFlowUrl())) {
                        b2BScenarioObjectData.setPreIflowTechnicalName(iflowTrackedObject.getName());
                    } else if (senderMetadataUrl.equals(b2bScenarioTrackedObject.getDeserializedAdditionalData().getPostIFlowUrl())) {
                        b2BScenarioObjectData.setPostIflowTechnicalName(iflowTrackedObject.getName());
                    } else {
                        // A ProcessDirect URL matching none of the three roles does not end the
                        // search; the next sender of this iFlow is tried.
                        continue;
                    }
                    // The first matching sender decides the role of this iFlow; a later iFlow
                    // matching the same role overwrites the name set earlier.
                    break;
                }
            }
        }
    }

    /**
     * Returns the ids of B2B scenarios that are parents of iFlows created or updated in this run;
     * deleted iFlows are not considered.
     */
    private List<String> getB2bScenarioTrackedObjectIdsRelatedToIFlows(CttSynchronizationResultItem iflowResultItem) {
        List<String> b2bScenarioTrackedObjectIdsRelatedToIFlows = new ArrayList<>();
        if (iflowResultItem != null && (!iflowResultItem.getCreatedObjectIds().isEmpty() || !iflowResultItem.getUpdatedObjectIds().isEmpty())) {
            List<String> createdOrUpdatedIFlowTrackedObjectIds = new ArrayList<>();
            createdOrUpdatedIFlowTrackedObjectIds.addAll(iflowResultItem.getCreatedObjectIds());
            // Updated ids are stored as pairs, and the right element is used as the tracked-object
            // id to look up.
            createdOrUpdatedIFlowTrackedObjectIds.addAll(iflowResultItem.getUpdatedObjectIds().stream().map(Pair::getRight).toList());

            // The child-to-parents map is flattened and made distinct, so a scenario linked to
            // several changed iFlows appears once.
            b2bScenarioTrackedObjectIdsRelatedToIFlows = trackedObjectSearchService.getChildIdToParentsMap(createdOrUpdatedIFlowTrackedObjectIds, List.of(TrackedObjectType.CLOUD_B2B_SCENARIO))
                    .values().stream().flatMap(Collection::stream).map(GeneralShortInfo::getId).distinct().toList();
        }

        return b2bScenarioTrackedObjectIdsRelatedToIFlows;
    }
}
