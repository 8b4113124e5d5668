/*
 * Reconciles the integration-flow records stored for one agent with the flow artifacts read from
 * that agent's packages and runtime. The public entry point rejects virtual agents and passes
 * control to syncFlows. syncFlows loads the tracked packages and the stored flow objects, walks
 * each package's remote flows, and sorts every flow into an insert, update or delete bucket held
 * in a SyncObjectsContainer. The buckets are written only after every package has been walked:
 * inserts first, then updates, then a deleted flag set by hash. Sender metadata of IRT test flows
 * is gathered in a map during the walk and merged into the matching regular flows, so test
 * packages are visited first.
 */
package com.garravan.irt.changetracking.synchronization.execution.integrationobject;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.CpiPackagesFilterService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.CpiDtoMapper;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Service for synchronization of existing {@link com.garravan.irt.common.model.TrackedObject cpi artifacts} with stored {@link CpiIntegrationObjectData}.</p>
 *
 */
@Slf4j
@Service
public class CpiIntegrationObjectsSynchronizationService {

    /**
     * Used only in the write phase at the end of syncFlows, where flow data rows and integration
     * objects are inserted and updated one by one; the qualifiers select the beans registered
     * under these batch names.
     */
    private final CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper;
    private final IntegrationObjectMapper batchIntegrationObjectMapper;
    private final IntegrationObjectDao integrationObjectDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CpiPackagesFilterService cpiPackagesFilterService;

    public CpiIntegrationObjectsSynchronizationService(
        @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper,
        @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper,
        IntegrationObjectDao integrationObjectDao,
        TrackedObjectDao trackedObjectDao,
        IntegrationObjectSearchService integrationObjectSearchService,
        CpiPackagesFilterService cpiPackagesFilterService
    ) {
        this.batchCpiIntegrationObjectDataMapper = batchCpiIntegrationObjectDataMapper;
        this.batchIntegrationObjectMapper = batchIntegrationObjectMapper;
        this.integrationObjectDao = integrationObjectDao;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
    }

    /**
     * Runs as one Spring transaction, so the inserts, updates and delete flags issued by syncFlows
     * are rolled back together if a runtime exception escapes. Either name list may be null or
     * empty, which means no narrowing. packageNameToCpiArtifacts is keyed by package technical
     * name. The list that syncFlows returns is discarded here.
     */
    @Transactional
    public void syncWithAgent(Agent agent, List<String> objectNames, List<String> packageTechnicalNames, List<IntegrationContent> integrationRuntimeArtifacts,
        Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {

        log.debug("#syncWithAgent: agent={}, objectNames={}, packageTechnicalNames={}", agent.getSystemId(), objectNames, packageTechnicalNames);

        // Checked before any query, so a virtual agent causes no reads or writes at all.
        if (agent.isVirtual()) {
            throw new IllegalStateException(
                "Synchronization is not supported for virtual agents. You can change 'virtual' attribute on the Agents Configuration view."
            );
        }
        // Each call gets a fresh container; syncFlows fills its buckets and then drains them.
        SyncObjectsContainer objectsContainer = new SyncObjectsContainer();
        syncFlows(agent, objectsContainer, packageTechnicalNames, objectNames, integrationRuntimeArtifacts, packageNameToCpiArtifacts);
    }

    /**
     * Returns the stored flows that matched a remote flow, whether or not they changed, followed
     * by every inserted flow and every updated flow. The order of phases matters: the package walk
     * only classifies flows, and nothing is written until the walk and both delete passes are
     * finished.
     */
    private List<CpiIntegrationObjectData> syncFlows(Agent agent, SyncObjectsContainer objectsContainer, List<String> packageTechnicalNames,
        List<String> objectNames, List<IntegrationContent> integrationRuntimeArtifacts, Map<String, List<CpiArtifact>> packageNameToCpiArtifacts) {

        log.debug("#syncFlows: agent={}, objectsContainer={}, packageTechnicalNames={}, objectNames={}", agent.getSystemId(), objectsContainer, packageTechnicalNames, objectNames);

        // Passed unchanged to every DAO and search call in this method and in
        // getIFlowNameToTrackedObject.
        boolean batchMode = true;

        // Keeps only runtime entries typed INTEGRATION_FLOW. Each remote flow is later matched to
        // one of these by technical name and runtime location to take its deployment details.
        List<IntegrationContent> deployedFlows = integrationRuntimeArtifacts.stream()
            .filter(integrationContent -> "INTEGRATION_FLOW".equals(integrationContent.getType()))
            .collect(Collectors.toList());

        List<CpiIntegrationObjectData> newStoredFlows = new ArrayList<>();

        // Selects the latest, non-deleted package tracked objects of this agent. The name filter
        // is applied only when packageTechnicalNames is non-empty.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PACKAGE));
        if (CollectionUtils.isNotEmpty(packageTechnicalNames)) {
            trackedObjectSearchCriteria.setObjectNames(packageTechnicalNames);
        }

        List<TrackedObject> packages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Drops the packages the filter service marks as skipped, so the package walk neither
        // compares nor deletes their flows.
        CollectionUtils.filter(packages, currentPackage -> !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(currentPackage.getName()));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(agent.getOrganizationId());
        integrationObjectSearchCriteria.setAgentId(agent.getId());
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        // Loads every stored IFLOW integration object of the agent with its object data, whatever
        // package it belongs to.
        List<IntegrationObject> allHcpIntegrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);

        // allStoredIFlows holds every stored flow, including flows in skipped packages, and is the
        // lookup for existing flows. The map groups only the non-skipped flows, keyed by the
        // package technical name read from each flow's additional data.
        List<CpiIntegrationObjectData> allStoredIFlows = new ArrayList<>();
        Map<String, List<IntegrationObject>> packageNameToIntegrationObjectsMap = new HashMap<>();
        for (IntegrationObject integrationObject : allHcpIntegrationObjects) {
            CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
            cpiIntegrationObjectData.setIntegrationObject(integrationObject);
            allStoredIFlows.add(cpiIntegrationObjectData);

            String packageTechnicalName = cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName();
            if (cpiPackagesFilterService.checkIfPackageShouldBeSkipped(packageTechnicalName)) {
                continue;
            }
            // The first flow seen for a package creates that package's list; later flows append to
            // it.
            if (!packageNameToIntegrationObjectsMap.containsKey(packageTechnicalName)) {
                packageNameToIntegrationObjectsMap.put(packageTechnicalName, new ArrayList<>());
            }
            packageNameToIntegrationObjectsMap.get(packageTechnicalName).add(integrationObject);
        }

        // Test packages are moved first so their flow tracked objects are already in
        // irtTestIFlowTrackedObjectMap when initSenderMetadata runs for the regular flows. For
        // example, a regular package R and a test package T listed as [R, T] are walked as [T, R].
        packages = moveIrtTestPackagesToTheBeginningOfList(packages);

        // Collects the packages visited by the main loop; stored flows of any package not in this
        // set are handled by the second delete pass.
        Set<String> processedPackageNames = new HashSet<>();

        Map<String, TrackedObject> irtTestIFlowTrackedObjectMap = new HashMap<>();

        // Starts as all stored flows of the kept packages, narrowed by objectNames when given.
        // Each matched remote flow removes its stored flow, and whatever is left after the walk is
        // marked for deletion.
        List<CpiIntegrationObjectData> storedIFlowsInFilteredPackages = new ArrayList<>();

        for (TrackedObject packageObject : packages) {
            List<IntegrationObject> integrationObjectsInThePackage = packageNameToIntegrationObjectsMap.getOrDefault(packageObject.getName(), new ArrayList<>());
            for (IntegrationObject integrationObject : integrationObjectsInThePackage) {
                CpiIntegrationObjectData objectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                objectData.setIntegrationObject(integrationObject);
                storedIFlowsInFilteredPackages.add(objectData);
            }
        }

        if (CollectionUtils.isNotEmpty(objectNames)) {
            CollectionUtils.filter(storedIFlowsInFilteredPackages, storedIflow -> objectNames.contains(storedIflow.getTechnicalName()));
        }

        for (TrackedObject packageObject : packages) {

            // Picks this package's artifacts of type CPI_IFLOW; a package missing from the map
            // yields an empty list.
            List<CpiArtifact> iFlowArtifacts = packageNameToCpiArtifacts
                .getOrDefault(packageObject.getName(), new ArrayList<>()).stream()
                .filter(cpiArtifact -> TrackedObjectType.CPI_IFLOW.name().equals(cpiArtifact.getTrackedObjectType()))
                .collect(Collectors.toList());

            // A package with no remote flow artifacts is still marked processed. Its stored flows
            // stay in storedIFlowsInFilteredPackages and are therefore deleted after the loop.
            if (iFlowArtifacts.isEmpty()) {
                processedPackageNames.add(packageObject.getName());
                continue;
            }

            // Converts the artifacts into the stored data type, so they can be compared with
            // isChanged and queued for insert directly.
            List<CpiIntegrationObjectData> remoteFlows = CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(iFlowArtifacts);
            if (CollectionUtils.isNotEmpty(objectNames)) {
                CollectionUtils.filter(remoteFlows, remoteFlowToCheck -> objectNames.contains(remoteFlowToCheck.getTechnicalName()));
            }

            // Reuses the variable for a second query, which returns the tracked flow objects named
            // after this package's remote flows.
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setIsDeleted(false);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(Utils.getValuesList(remoteFlows, CpiIntegrationObjectData::getTechnicalName));

            List<TrackedObject> iflowTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

            Map<String, TrackedObject> technicalTrackedObjectNameToTrackedObject = Utils.buildIdToObjectMap(iflowTrackedObjects, TrackedObject::getName);

            for (CpiIntegrationObjectData remoteFlow : remoteFlows) {
                // Searches across all stored flows, in every package, by technical name alone.
                CpiIntegrationObjectData storedFlow = CpiIntegrationObjectData.searchByTechnicalName(allStoredIFlows, remoteFlow.getTechnicalName());

                TrackedObject iFlowTrackedObject = technicalTrackedObjectNameToTrackedObject.get(remoteFlow.getTechnicalName());

                // A remote flow with no tracked object is skipped. A stored flow of the same name
                // that is in storedIFlowsInFilteredPackages therefore stays there and is marked
                // for deletion.
                if (iFlowTrackedObject == null) {
                    log.error(String.format("Tracked object iflow is not found by technical name %s", remoteFlow.getTechnicalName()));
                    continue;
                }

                // Matches on both the technical name and the tracked object's runtime location id.
                // copyRuntimeInformationToCpiIntegrationObjectData treats a null result as nothing
                // to copy.
                IntegrationContent runtimeArtifactContent = IntegrationContent.searchByTechnicalName(
                    deployedFlows,
                    remoteFlow.getTechnicalName(),
                    iFlowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId()
                );

                // Registers flows of test packages so that regular flows walked later can find
                // them by their test object name.
                if (CpiIntegrationConstants.isIrtTestPackage(packageObject.getName())) {
                    irtTestIFlowTrackedObjectMap.put(iFlowTrackedObject.getName(), iFlowTrackedObject);
                }

                // Fills the remote flow's sender metadata before the new-or-existing split, so
                // both the inserted flow and the comparison below include it.
                initSenderMetadata(remoteFlow, iFlowTrackedObject, irtTestIFlowTrackedObjectMap);

                if (storedFlow == null) {
                    copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, remoteFlow);
                    // The deployed flag follows the status. A runtime match supplies its status;
                    // without a match, the status stays as the mapper set it.
                    remoteFlow.setDeployed(StringUtils.isNotBlank(remoteFlow.getStatus()));
                    remoteFlow.getDeserializedAdditionalData().setTrackedObjectId(iFlowTrackedObject.getId());
                    remoteFlow.getDeserializedAdditionalData().setMigrationVendor(iFlowTrackedObject.getDeserializedAdditionalData().getMigrationVendor());
                    remoteFlow.getDeserializedAdditionalData().setRuntimeLocationId(iFlowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId());
                    remoteFlow.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(iFlowTrackedObject.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet());
                    // Comes after the last change to the deserialized additional data, so its
                    // output reflects the values set above.
                    remoteFlow.serializeAdditionalData();
                    objectsContainer.getIntegrationFlows().getToInsert().add(remoteFlow);
                    // Skips adding the flow to newStoredFlows here; inserted flows are appended
                    // from the insert bucket at the end.
                    continue;
                } else {
                    // Runtime values are copied into the remote flow before the comparison, so it
                    // carries the current deployment details.
                    copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, remoteFlow);
                    boolean senderMetadataMapsAreEqual = Objects.equals(
                        remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList(),
                        storedFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList()
                    );
                    // Updates the stored flow when isChanged reports a content difference, the
                    // sender metadata maps differ, the tracked object id changed, or the agent is
                    // configured to force synchronization. Otherwise the stored flow is left as is
                    // but still counts as matched.
                    if (storedFlow.isChanged(remoteFlow) || !senderMetadataMapsAreEqual
                        || !StringUtils.equals(storedFlow.getDeserializedAdditionalData().getTrackedObjectId(), iFlowTrackedObject.getId())
                        || agent.getDeserializedAdditionalData().isSynchronizeIntegrationObjectsForcibly()) {
                        storedFlow.updateContent(remoteFlow);
                        storedFlow.updatePackageInfo(remoteFlow);
                        copyRuntimeInformationToCpiIntegrationObjectData(runtimeArtifactContent, storedFlow);
                        storedFlow.setDeployed(StringUtils.isNotBlank(remoteFlow.getStatus()));
                        storedFlow.getDeserializedAdditionalData().setIflowTechnicalNameToSenderMetadataList(remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList());
                        storedFlow.getDeserializedAdditionalData().setTrackedObjectId(iFlowTrackedObject.getId());
                        storedFlow.getDeserializedAdditionalData().setRuntimeLocationId(iFlowTrackedObject.getDeserializedAdditionalData().getRuntimeLocationId());
                        storedFlow.getDeserializedAdditionalData().setMigrationVendor(iFlowTrackedObject.getDeserializedAdditionalData().getMigrationVendor());
                        storedFlow.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(iFlowTrackedObject.getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet());
                        // The design artifact version is overwritten only when the remote flow has
                        // one; a null value keeps the stored version.
                        Optional.ofNullable(remoteFlow.getDeserializedAdditionalData().getDesignArtifactVersion())
                            .ifPresent(designVersion -> storedFlow.getDeserializedAdditionalData().setDesignArtifactVersion(designVersion));
                        storedFlow.serializeAdditionalData();
                        objectsContainer.getIntegrationFlows().getToUpdate().add(storedFlow);
                    }
                }
                // Reached only for existing flows, whether updated or not. Removing the flow from
                // the filtered list keeps it out of the leftover deletion.
                newStoredFlows.add(storedFlow);
                storedIFlowsInFilteredPackages.remove(storedFlow);
            }
            processedPackageNames.add(packageObject.getName());
        }

        // Stored flows in walked packages that no remote flow matched are marked for deletion.
        if (!storedIFlowsInFilteredPackages.isEmpty()) {
            objectsContainer.getIntegrationFlows().getToDelete().addAll(storedIFlowsInFilteredPackages);
        }

        // Second pass over packages that hold stored flows but were not walked, for example
        // because no live package tracked object was found for them. Such a package loses all its
        // flows unless a package filter excludes it: with the filter [A], unwalked package B is
        // kept, and with no filter it is deleted. objectNames is not applied in this pass.
        for (String packageName : packageNameToIntegrationObjectsMap.keySet()) {
            if (!processedPackageNames.contains(packageName)
                && (!CollectionUtils.isNotEmpty(packageTechnicalNames) || packageTechnicalNames.contains(packageName))) {
                List<IntegrationObject> hcpIntegrationObjects = packageNameToIntegrationObjectsMap.get(packageName);
                List<CpiIntegrationObjectData> iflowsToDelete = new ArrayList<>();
                hcpIntegrationObjects.forEach(integrationObject -> {
                    CpiIntegrationObjectData objectData = integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class);
                    objectData.setIntegrationObject(integrationObject);
                    iflowsToDelete.add(objectData);
                });
                objectsContainer.getIntegrationFlows().getToDelete().addAll(iflowsToDelete);
            }
        }

        // Queried after the walk and covering all of the agent's flows, not only one package's
        // names. It supplies the tracked object group id for every insert and update.
        Map<String, TrackedObject> iFlowNameToTrackedObject = getIFlowNameToTrackedObject(agent, batchMode);

        log.debug("{} flows prepared for insert", objectsContainer.getIntegrationFlows().getToInsert().size());

        // The data row is inserted before its integration object, whose hcpObjectDataId is read
        // from the data after that insert. If no tracked object is found, the data row stays
        // inserted and no integration object is created for it.
        for (CpiIntegrationObjectData integrationFlow : objectsContainer.getIntegrationFlows().getToInsert()) {
            batchCpiIntegrationObjectDataMapper.insert(integrationFlow);
            TrackedObject trackedObject = iFlowNameToTrackedObject.get(integrationFlow.getTechnicalName());
            if (trackedObject == null) {
                log.error("Can't find tracked object by technical name {}", integrationFlow.getTechnicalName());
                continue;
            }
            IntegrationObject hcpIntegrationObject = new IntegrationObject();
            hcpIntegrationObject.setOrganizationId(agent.getOrganizationId());
            hcpIntegrationObject.setAgentId(agent.getId());
            hcpIntegrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
            hcpIntegrationObject.setHash(integrationFlow.getHash());
            hcpIntegrationObject.setTitle(integrationFlow.getTitle());
            hcpIntegrationObject.setLastSynchronizationDate(new Date());
            hcpIntegrationObject.setHcpObjectDataId(integrationFlow.getId());
            hcpIntegrationObject.setObjectData(integrationFlow);
            hcpIntegrationObject.setObjectType(IntegrationObjectType.IFLOW);
            batchIntegrationObjectMapper.insert(hcpIntegrationObject);
        }
        log.debug("{} flows prepared for update", objectsContainer.getIntegrationFlows().getToUpdate().size());
        // Title and sync date are set on the integration object before the tracked object check;
        // when no tracked object is found, neither mapper update runs.
        for (CpiIntegrationObjectData integrationFlow : objectsContainer.getIntegrationFlows().getToUpdate()) {
            IntegrationObject integrationObject = integrationFlow.getIntegrationObject();
            integrationObject.setLastSynchronizationDate(new Date());
            integrationObject.setTitle(integrationFlow.getTitle());
            TrackedObject trackedObject = iFlowNameToTrackedObject.get(integrationFlow.getTechnicalName());
            if (trackedObject == null) {
                log.error("Can't find tracked object by technical name {}", integrationFlow.getTechnicalName());
                continue;
            }
            integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
            batchIntegrationObjectMapper.update(integrationObject);
            batchCpiIntegrationObjectDataMapper.update(integrationFlow);
        }

        log.debug("{} flows prepared for delete", objectsContainer.getIntegrationFlows().getToDelete().size());
        // Deletion only sets the deleted flag and last sync date, selecting rows by agent id and
        // the hashes of the flows' integration objects.
        if (CollectionUtils.isNotEmpty(objectsContainer.getIntegrationFlows().getToDelete())) {
            List<String> integrationObjectHashes = new ArrayList<>();
            objectsContainer.getIntegrationFlows().getToDelete().forEach(integrationFlow ->
                integrationObjectHashes.add(integrationFlow.getIntegrationObject().getHash()));
            integrationObjectDao.setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agent.getId(), integrationObjectHashes, new Date(), true);
        }

        // Inserted and updated flows are appended after the matched stored flows already collected
        // in the walk.
        newStoredFlows.addAll(objectsContainer.getIntegrationFlows().getToInsert());
        newStoredFlows.addAll(objectsContainer.getIntegrationFlows().getToUpdate());

        return newStoredFlows;
    }

    /**
     * Maps the agent's latest, non-deleted flow tracked objects by name, which is the same value
     * as a flow's technical name used for lookups in syncFlows.
     */
    private Map<String, TrackedObject> getIFlowNameToTrackedObject(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getName);
    }

    /**
     * A stable split: test packages first, then the rest, each group in its original relative
     * order. A new list is returned and the input is not modified.
     */
    private List<TrackedObject> moveIrtTestPackagesToTheBeginningOfList(final List<TrackedObject> packages) {
        List<TrackedObject> irtTestPackages = new ArrayList<>();
        List<TrackedObject> cpiPackages = new ArrayList<>();
        for (TrackedObject packageObject : packages) {
            if (CpiIntegrationConstants.isIrtTestPackage(packageObject.getName())) {
                irtTestPackages.add(packageObject);
            } else {
                cpiPackages.add(packageObject);
            }
        }
        List<TrackedObject> reorderedPackages = new ArrayList<>();
        reorderedPackages.addAll(irtTestPackages);
        reorderedPackages.addAll(cpiPackages);
        return reorderedPackages;
    }

    /**
     * Writes into the sender metadata map of the remote flow's additional data. It first stores
     * the flow's own sender metadata under its technical name. Whether the flow is a test flow is
     * judged by the package name in its tracked object, not by the walked package. Only regular
     * flows also receive the metadata of their test counterparts, one for each running mode, when
     * those counterparts have already been registered.
     */
    private void initSenderMetadata(CpiIntegrationObjectData remoteFlow, TrackedObject iFlowTrackedObject, Map<String, TrackedObject> irtTestIFlowTrackedObjectMap) {
        Map<String, List<SenderMetadata>> iFlowTechnicalNameToSenderMetadataList = remoteFlow.getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList();
        String iFlowTechnicalName = remoteFlow.getTechnicalName();
        iFlowTechnicalNameToSenderMetadataList.put(iFlowTechnicalName, iFlowTrackedObject.getDeserializedAdditionalData().getSenderMetadataList());

        if (!CpiIntegrationConstants.isIrtTestPackage(iFlowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName())) {
            initSenderMetadataForTestObjects(iFlowTechnicalName, irtTestIFlowTrackedObjectMap, TestCaseRunningMode.RUN_WITH_NORMAL_DATA, iFlowTechnicalNameToSenderMetadataList);
            initSenderMetadataForTestObjects(iFlowTechnicalName, irtTestIFlowTrackedObjectMap, TestCaseRunningMode.RUN_WITH_MOCK_DATA, iFlowTechnicalNameToSenderMetadataList);
        }
    }

    /**
     * Builds the test object name for the given mode and looks it up among the test flows
     * registered so far. When found, its metadata is stored under that tracked object's name,
     * which is also the key it was registered under. When absent, the map is left unchanged.
     */
    private void initSenderMetadataForTestObjects(String iFlowTechnicalName, Map<String, TrackedObject> irtTestIFlowTrackedObjectMap, TestCaseRunningMode testCaseRunningMode, Map<String, List<SenderMetadata>> iflowTechnicalNameToSenderMetadataList) {
        String irtTestObjectName = CpiIntegrationConstants.buildIrtTestObjectName(iFlowTechnicalName, testCaseRunningMode);
        TrackedObject irtTestTrackedObject = irtTestIFlowTrackedObjectMap.get(irtTestObjectName);
        if (irtTestTrackedObject != null) {
            iflowTechnicalNameToSenderMetadataList.put(irtTestTrackedObject.getName(), irtTestTrackedObject.getDeserializedAdditionalData().getSenderMetadataList());
        }
    }

    /**
     * A null source is a no-op. Otherwise all four runtime fields are overwritten, including with
     * null values taken from the source.
     */
    private void copyRuntimeInformationToCpiIntegrationObjectData(IntegrationContent sourceRuntimeArtifactContent, CpiIntegrationObjectData targetObjectData) {
        if (sourceRuntimeArtifactContent == null) {
            return;
        }
        targetObjectData.setVersion(sourceRuntimeArtifactContent.getVersion());
        targetObjectData.setStatus(sourceRuntimeArtifactContent.getStatus());
        targetObjectData.setDeploymentDate(sourceRuntimeArtifactContent.getDeployedOn());
        targetObjectData.setDeployedBy(sourceRuntimeArtifactContent.getDeployedBy());
    }

    /**
     * Holds the single bucket set used by this service, the one for integration flows.
     */
    @Getter
    @ToString
    private static class SyncObjectsContainer {
        private final SyncObjectsContainerEntry<CpiIntegrationObjectData> integrationFlows = new SyncObjectsContainerEntry<>();
    }

    /**
     * Buckets for one object kind. toString reports only the sizes, so the container logged at the
     * start of syncFlows shows counts rather than every flow.
     */
    @Getter
    private static class SyncObjectsContainerEntry<T> {

        private final List<T> toInsert = new ArrayList<>();
        private final List<T> toUpdate = new ArrayList<>();
        private final List<T> toDelete = new ArrayList<>();

        @Override
        public String toString() {
            return "{" +
                "toInsert: size=" + toInsert.size() +
                ", toUpdate: size=" + toUpdate.size() +
                ", toDelete: size=" + toDelete.size() +
                '}';
        }
    }

}
