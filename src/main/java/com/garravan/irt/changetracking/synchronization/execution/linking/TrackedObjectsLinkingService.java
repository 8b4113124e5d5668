/*
 * Runs the linking stage of a synchronization. It reads the run's result from the Hazelcast
 * results map by synchronization id and dispatches on the agent's platform to the platform's
 * linking services. For CPI it runs Cloud Integration, TPM, partner directory and security content
 * linking in that order, sharing one set of iFlow-to-object links among them; warnings collected
 * along the way are then appended to the stored result through the process manager. For PRO
 * agents, transports are linked to the object versions they hold, and a separate entry point links
 * PI child objects to their parents. Searches are scoped to the agent, and every DAO call here
 * runs in batch mode.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.execution.linking.apihub.ApiHubTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.apimgmt.ApiManagementTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.CloudTpmTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.CpiTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.PartnerDirectoryTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.SecurityContentTrackedObjectsLinkingService;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Linking stage of the synchronization route: hands the run's result to the linking services of
 * the agent's platform and of each registry the run included.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsLinkingService {

    /**
     * Source of the distributed map that holds each run's synchronization result under its
     * synchronization id.
     */
    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final CpiTrackedObjectsLinkingService cpiTrackedObjectsLinkingService;
    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;
    private final PartnerDirectoryTrackedObjectsLinkingService partnerDirectoryTrackedObjectsLinkingService;
    private final SecurityContentTrackedObjectsLinkingService securityContentTrackedObjectsLinkingService;
    private final ApiManagementTrackedObjectsLinkingService apiManagementTrackedObjectsLinkingService;
    private final ApiHubTrackedObjectsLinkingService apiHubTrackedObjectsLinkingService;

    /**
     * Route step whose parameters are bound from Camel message headers. The
     * linkedTransportTrackedObjectIds set is the route's own set; the PRO branch adds to it in
     * place, so later steps see the transports linked here.
     */
    public void buildLinksBetweenTrackedObjects(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds
    ) {
        // The result is looked up by id rather than passed in, so this step needs the process
        // manager to have stored it under SYNCHRONIZATION_RESULTS_MAP before the route reaches
        // here.
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);
        log.debug("#buildLinksBetweenTrackedObjects: synchronizationId={}, agent={}", synchronizationId, agent.getSystemId());

        // Only the CPI branch fills this list; every other branch leaves it empty, and then the
        // loop below does nothing.
        List<String> linkingObjectsWarnings = new ArrayList<>();
        // One branch per platform. Platforms without a case only log, so calling this step for
        // them is harmless.
        switch (agent.getPlatform()) {
            case CPI -> buildCpiLinks(synchronizationResult, agent, linkingObjectsWarnings);
            case API_MANAGEMENT -> apiManagementTrackedObjectsLinkingService.buildLinksBetweenApiPoliciesAndKeyValueMaps(synchronizationResult, agent, true);
            case API_HUB -> apiHubTrackedObjectsLinkingService.buildLinksBetweenApiPackageAndItsChildren(synchronizationResult, agent);
            case PRO -> linkPiTransportsWithTheirObjects(synchronizationResult, agent, linkedTransportTrackedObjectIds);
            default -> log.debug("No linking step for platform {}", agent.getPlatform());
        }

        // Warnings are added through the process manager by synchronization id, not to the local
        // result object, so they reach the result stored in the shared map.
        for (String warning : linkingObjectsWarnings) {
            trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, warning);
        }
    }

    /**
     * PI compound objects (external definitions, service interfaces, imported archives, function
     * modules) carry their children in their own payload; each child synchronized in this run is
     * linked to the latest version of its parent, found by the child's correlation id in the same
     * software component.
     */
    public void linkPiChildObjectsWithPayloads(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        // Non-PRO agents return at once, so the route can call this step for every agent.
        if (agent.getPlatform() != Platform.PRO) {
            return;
        }
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResult synchronizationResult = synchronizationResults.get(synchronizationId);
        boolean batchMode = true;
        // Each parent type is paired with its single child type; the run's result is consulted
        // only for the child type.
        for (TrackedObjectType parentObjectType : TrackedObjectType.getParentObjectTypes()) {
            TrackedObjectType childObjectType = TrackedObjectType.getChildTypeByParentType(parentObjectType);
            CttSynchronizationResultItem childResultItem = synchronizationResult.getObjectInfoByObjectType(childObjectType);
            // A child type that played no part in this run has no result item and is skipped.
            if (childResultItem == null) {
                continue;
            }
            // The candidates are the created child ids plus the right element of each updated-id
            // pair.
            List<String> childIds = new ArrayList<>(childResultItem.getCreatedObjectIds());
            childIds.addAll(Utils.getValuesList(childResultItem.getUpdatedObjectIds(), Pair::getRight));
            // With nothing created or updated for this child type, both searches are skipped.
            if (childIds.isEmpty()) {
                continue;
            }
            // Limits the children to the latest, non-deleted versions among the ids just
            // collected.
            TrackedObjectSearchCriteria childCriteria = createLatestObjectsCriteria(agent, childObjectType);
            childCriteria.setTrackedObjectIds(childIds);
            List<TrackedObject> children = trackedObjectDao.searchByCriteria(childCriteria, batchMode);

            TrackedObjectSearchCriteria parentCriteria = createLatestObjectsCriteria(agent, parentObjectType);
            // Parents are searched only by the children's correlation external ids, gathered into
            // a set so duplicates collapse. The software component check happens afterwards
            // through the map key.
            parentCriteria.setExternalIds(new ArrayList<>(Utils.getValuesSet(children, TrackedObject::getCorrelationExternalId)));
            // The key joins external id and software component id with "|". For example, a parent
            // with external id IF1 in component S1 gets the key "IF1|S1". A child correlated to
            // IF1 in S1 finds it, while a child correlated to IF1 in S2 does not. On a key
            // collision the first parent returned is kept.
            Map<String, TrackedObject> externalIdAndSwcIdToParent = trackedObjectDao.searchByCriteria(parentCriteria, batchMode).stream()
                .collect(Collectors.toMap(parent -> parent.getExternalId() + "|" + parent.getSwcId(), Function.identity(), (first, second) -> first));
            for (TrackedObject child : children) {
                TrackedObject parent = externalIdAndSwcIdToParent.get(child.getCorrelationExternalId() + "|" + child.getSwcId());
                // Children whose parent is not among the latest, non-deleted parents stay unlinked
                // and raise no warning.
                if (parent != null) {
                    trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(parent.getId(), child.getId(), batchMode);
                }
            }
        }
    }

    /**
     * A PI transport synchronized in this run (every transport on a forced rebuild) becomes the
     * parent of the tracked object versions it holds; the versions it holds that are not tracked
     * stay only in its references. The ids of the linked transports are collected in the route's
     * set.
     */
    private void linkPiTransportsWithTheirObjects(CttSynchronizationResult synchronizationResult, Agent agent, Set<String> linkedTransportTrackedObjectIds) {
        // Transport types are handled one after another with the same agent and result.
        boolean batchMode = true;
        for (TrackedObjectType transportType : TrackedObjectType.getFileTransportObjectTypes()) {
            CttSynchronizationResultItem resultItem = synchronizationResult.getObjectInfoByObjectType(transportType);
            // A type is skipped when it has no result item, or when it has no created transports
            // and no forced rebuild. Updated transports alone never trigger linking.
            if (resultItem == null || (resultItem.getCreatedObjectIds().isEmpty() && !synchronizationResult.isRebuildLinksForcefully())) {
                continue;
            }
            TrackedObjectSearchCriteria transportCriteria = createLatestObjectsCriteria(agent, transportType);
            // Without a forced rebuild only the created transports are relinked. On a forced
            // rebuild there is no id filter, so every latest, non-deleted transport of the type is
            // processed.
            if (!synchronizationResult.isRebuildLinksForcefully()) {
                transportCriteria.setTrackedObjectIds(new ArrayList<>(resultItem.getCreatedObjectIds()));
            }
            for (TrackedObject transport : trackedObjectDao.searchByCriteria(transportCriteria, batchMode)) {
                // The transport's additional data lists the external version and software
                // component ids of the objects it carries; a transport with none is skipped before
                // any search.
                List<String> versionAndSwcIds = new ArrayList<>(transport.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds());
                if (versionAndSwcIds.isEmpty()) {
                    continue;
                }
                // This search sets no type, latest or deleted filter, so any of the agent's
                // objects whose external version and software component ids are listed becomes a
                // child.
                TrackedObjectSearchCriteria objectCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                objectCriteria.setAgentId(agent.getId());
                objectCriteria.setExternalVersionAndSwcIds(versionAndSwcIds);
                for (TrackedObject object : trackedObjectDao.searchByCriteria(objectCriteria, batchMode)) {
                    trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(transport.getId(), object.getId(), batchMode);
                    // A transport id enters the set only when at least one child was found;
                    // because it is a set, repeated adds for the same transport keep one entry.
                    linkedTransportTrackedObjectIds.add(transport.getId());
                }
            }
        }
    }

    /**
     * Shared criteria for the latest, non-deleted objects of one type belonging to the agent,
     * within the agent's organization. Callers may narrow it further with ids or external ids.
     */
    private TrackedObjectSearchCriteria createLatestObjectsCriteria(Agent agent, TrackedObjectType objectType) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(Collections.singletonList(objectType));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        return searchCriteria;
    }

    private void buildCpiLinks(CttSynchronizationResult synchronizationResult, Agent agent, List<String> linkingObjectsWarnings) {
        // One set is shared across the Cloud Integration, partner directory and security content
        // services, so each of them sees the iFlow links the others have already confirmed.
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks = new HashSet<>();
        if (CttSynchronizationResult.checkIfSyncIncludesCloudIntegration(synchronizationResult)) {
            cpiTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(
                synchronizationResult, agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks
            );
        }
        // TPM linking is independent of the shared set and of the iFlows loaded below.
        if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
            cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(synchronizationResult, agent);
        }
        boolean includesPartnerDirectory = CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult);
        boolean includesSecurityContent = CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult);
        // The latest iFlows are needed only by partner directory and security content linking, so
        // the search is skipped when the run includes neither.
        if (!includesPartnerDirectory && !includesSecurityContent) {
            return;
        }
        // Loaded once and passed to both services instead of each service searching separately.
        List<TrackedObject> iflowTrackedObjects = findLatestIFlows(agent);
        if (includesPartnerDirectory) {
            partnerDirectoryTrackedObjectsLinkingService.buildLinksBetweenPartnerDirectoryTrackedObjects(
                synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent
            );
        }
        if (includesSecurityContent) {
            securityContentTrackedObjectsLinkingService.buildLinksSecurityContentObjectsAndIFlowTrackedObjects(
                synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent
            );
        }
    }

    /**
     * Finds the agent's latest, non-deleted Cloud Integration iFlows, in batch mode.
     */
    private List<TrackedObject> findLatestIFlows(Agent agent) {
        return trackedObjectDao.searchByCriteria(createLatestObjectsCriteria(agent, TrackedObjectType.CPI_IFLOW), true);
    }
}
