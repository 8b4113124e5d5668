/*
 * Rebuilds the stored endpoints of the iFlows that a synchronization run created, updated or
 * deleted, for one agent. The run's result is read from a Hazelcast map shared under the
 * synchronization id. The changed iFlow ids are loaded as tracked objects, all endpoints of their
 * groups are deleted, and then each iFlow that is not deleted gets one endpoint row per sender or
 * receiver adapter that has a URL. Deletion comes before insertion, so a group whose only changed
 * iFlow was deleted is left with no endpoints.
 */
package com.garravan.irt.changetracking.synchronization.execution.endpoint;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiEndpointMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.CpiEndpointDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Keeps the endpoints table in step with the iFlows of a run: the endpoints of every changed or
 * deleted iFlow group are replaced by those of its latest version, sender adapters as INBOUND and
 * receiver adapters as OUTBOUND.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiEndpointSynchronizationService {

    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final CpiEndpointDao cpiEndpointDao;

    /**
     * Called with the synchronization id and agent taken from Camel message headers. It returns
     * without any database work when the run has no iFlow result item, or when no iFlow was
     * created, updated or deleted.
     */
    public void synchronizeCpiEndpoints(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        // Results of all runs are kept in this distributed map keyed by synchronization id, and
        // the entry for this run is dereferenced directly, so it must already be present.
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        CttSynchronizationResultItem iFlowResultItem = synchronizationResults.get(synchronizationId).getObjectInfoByObjectType(TrackedObjectType.CPI_IFLOW);
        if (iFlowResultItem == null) {
            return;
        }
        boolean batchMode = true;
        // Example: created [a], updated pairs (b0,b1) and (c0,c1), and deleted [d] give [a, b1,
        // c1, d]; only the right side of each updated pair is taken.
        List<String> changedIFlowIds = new ArrayList<>(iFlowResultItem.getCreatedObjectIds());
        changedIFlowIds.addAll(Utils.getValuesList(iFlowResultItem.getUpdatedObjectIds(), Pair::getRight));
        changedIFlowIds.addAll(iFlowResultItem.getDeletedObjectIds());
        if (changedIFlowIds.isEmpty()) {
            return;
        }

        // The search is narrowed to this agent and to iFlows, so an id of another type or another
        // agent finds nothing.
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        searchCriteria.setTrackedObjectIds(changedIFlowIds);
        List<TrackedObject> changedIFlows = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);

        // Endpoints are removed by group rather than by iFlow id, so rows stored under any version
        // of the same group go too; a group shared by several changed iFlows is passed once,
        // because the set drops duplicates.
        cpiEndpointDao.deleteByTrackedObjectGroupIds(new ArrayList<>(Utils.getValuesSet(changedIFlows, TrackedObject::getGroupId)), batchMode);
        int insertedEndpoints = 0;
        for (TrackedObject iFlow : changedIFlows) {
            // A deleted iFlow only loses its endpoints: its group was cleared above and nothing is
            // inserted back for it.
            if (iFlow.isDeleted()) {
                continue;
            }
            TrackedObject.AdditionalData additionalData = iFlow.getDeserializedAdditionalData();
            // Example: two senders, one of them with a blank URL, and one receiver add 1 + 1 = 2
            // to the total.
            insertedEndpoints += insertEndpoints(agent, iFlow, CpiEndpoint.Direction.INBOUND, additionalData.getSenderMetadataList(), batchMode);
            insertedEndpoints += insertEndpoints(agent, iFlow, CpiEndpoint.Direction.OUTBOUND, additionalData.getReceiverMetadataList(), batchMode);
        }
        log.debug("{} endpoints of {} iFlows were stored for agent {}", insertedEndpoints, changedIFlows.size(), agent.getSystemId());
    }

    /**
     * Inserts one endpoint row per adapter with a non-blank URL and returns how many rows it
     * inserted; a null or empty list gives 0 without touching the database. Each row records the
     * agent, iFlow id and group id, so the caller's group-wide delete finds it again on a later
     * run.
     */
    private int insertEndpoints(
        Agent agent,
        TrackedObject iFlow,
        CpiEndpoint.Direction direction,
        List<? extends CpiEndpointMetadata> endpointMetadataList,
        boolean batchMode
    ) {
        if (CollectionUtils.isEmpty(endpointMetadataList)) {
            return 0;
        }
        int inserted = 0;
        for (CpiEndpointMetadata endpointMetadata : endpointMetadataList) {
            // An adapter without an address cannot be matched with another iFlow.
            if (StringUtils.isBlank(endpointMetadata.getUrl())) {
                continue;
            }
            CpiEndpoint cpiEndpoint = new CpiEndpoint();
            cpiEndpoint.setAgentId(agent.getId());
            cpiEndpoint.setTrackedObjectId(iFlow.getId());
            cpiEndpoint.setTrackedObjectGroupId(iFlow.getGroupId());
            cpiEndpoint.setDirection(direction);
            // The adapter's component type becomes the endpoint type and its URL the endpoint
            // value.
            cpiEndpoint.setType(endpointMetadata.getComponentType());
            cpiEndpoint.setValue(endpointMetadata.getUrl());
            cpiEndpointDao.insert(cpiEndpoint, batchMode);
            inserted++;
        }
        return inserted;
    }
}
