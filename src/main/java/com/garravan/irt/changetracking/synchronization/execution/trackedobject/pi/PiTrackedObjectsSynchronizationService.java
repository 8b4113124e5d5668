/*
 * Steps that a Camel route calls for PI systems, with arguments bound from message headers by
 * name. They share the run's synchronization result, held in a Hazelcast map under the
 * synchronization id. Writers change that result under a lock through the process manager, waiting
 * at most five minutes, while readers fetch it directly. The release that
 * tryToUpdateAgentWithRelevantAdditionalProperties stores on the agent decides whether
 * addPiAdditionalObjectTypes returns anything. SAP objects come in a loop:
 * getSapObjectsForSynchronization drains the linked objects held on the result,
 * prepareSapObjectForSync pairs each one, and failures become warnings on the result.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectsUtilsService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.process.TrackedObjectsSynchronizationProcessManager;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * PI steps of the synchronization route. The route calls some of them for every platform; they
 * change nothing for other platforms.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTrackedObjectsSynchronizationService {

    private final HazelcastInstance hazelcastInstance;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final TrackedObjectsSynchronizationProcessManager trackedObjectsSynchronizationProcessManager;
    private final ProTrackedObjectTypeSynchronizationService proTrackedObjectTypeSynchronizationService;
    private final SwcMappingService swcMappingService;
    private final ProSimpleQueryClient proSimpleQueryClient;
    private final AgentDao agentDao;

    /**
     * Which objects a PI system has depends on its release; the release is read once and kept on
     * the agent. A failure only costs the release-specific handling, not the run.
     */
    public void tryToUpdateAgentWithRelevantAdditionalProperties(@Header("agent") Agent agent) {
        // Once a release is stored, the remote query is not repeated; until then, every call
        // queries again.
        if (agent.getDeserializedAdditionalData().getProSystemVersion() != null) {
            return;
        }
        try {
            ProSystemVersion proSystemVersion = proSimpleQueryClient.queryProSystemVersion(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));
            agent.getDeserializedAdditionalData().setProSystemVersion(proSystemVersion);
            // Serialized before the update so the persisted additional data carries the release.
            agent.serializeAdditionalData();
            agentDao.update(agent, false);
        } catch (Exception ex) {
            log.warn("Couldn't determine the release of PI system {}: {}", agent.getSystemId(), ExceptionUtils.getRootCauseMessage(ex));
        }
    }

    /**
     * Objects of the customer's own software components; SAP's components are synchronized only
     * as far as these objects use them.
     */
    public List<ObjectVersionsPair> prepareNonSapObjectsForSync(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext
    ) {
        // Deleted pairs have no new version, so the old version decides whether such a pair
        // belongs to a SAP component. A pair with neither version is kept.
        List<ObjectVersionsPair> objectVersionsPairs = proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
                agent, registryType, objectType, updatedAgentObjectTypeToLastChangeDateEntries, objectTypeSynchronizationContext, false, null, null, true
            ).stream()
            .filter(objectVersionsPair -> !isSapObject(objectVersionsPair.getNewVersionObject() != null
                ? objectVersionsPair.getNewVersionObject()
                : objectVersionsPair.getOldVersionObject()))
            .collect(Collectors.toList());
        // As the main route does for the types it prepares: the total to process, and a type with
        // nothing to process is finished here.
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> {
                CttSynchronizationResultItem resultItem = synchronizationResult.getObjectInfoByObjectType(objectType);
                // The total is set here, not added to, so it starts as the non-SAP count.
                // getSapObjectsForSynchronization later adds one for each SAP object of this type
                // that it takes.
                resultItem.setCountTotal(objectVersionsPairs.size());
                if (objectVersionsPairs.isEmpty()) {
                    resultItem.setSynchronizationFinished(true);
                }
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects. Time elapsed.", synchronizationId, objectType),
            String.format("Interrupted exception occurred while preparing %s objects of synchronization result %s", objectType, synchronizationId)
        );
        return objectVersionsPairs;
    }

    public Map<String, LinkedHashSet<String>> querySoftwareVersionComponentsMap(@Header("agent") Agent agent) {
        return swcMappingService.getSwcIdsMappingFromDB(agent.getId(), agent.getOrganizationId(), true);
    }

    /**
     * Latest compound objects of the agent by "object id|software component version id"; a child
     * object found in a payload is stored under its parent.
     */
    public Map<String, TrackedObject> buildChildIdAndSwcIdToParentObject(@Header("agent") Agent agent) {
        // Latest, non-deleted objects of the parent types. If two objects share a key, the first
        // one returned wins.
        List<TrackedObject> parents = trackedObjectDao.searchByCriteria(createLatestObjectsCriteria(agent, TrackedObjectType.getParentObjectTypes()), true);
        return parents.stream().collect(Collectors.toMap(TrackedObject::getExternalIdAndSwcId, Function.identity(), (first, second) -> first));
    }

    /**
     * Takes the SAP objects that synchronized objects use and that were not handled yet in this
     * run, each counted into the total of its type; an empty list ends the route's loop.
     */
    public List<ESRepositoryObject> getSapObjectsForSynchronization(@Header("synchronizationId") String synchronizationId) {
        List<ESRepositoryObject> sapObjects = new ArrayList<>();
        trackedObjectsSynchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> {
                Set<ESRepositoryObject> linkedObjects = synchronizationResult.getLinkedObjectsToSynchronize();
                // A null set means nothing is linked yet, and the returned list stays empty.
                if (linkedObjects == null) {
                    return;
                }
                for (ESRepositoryObject linkedObject : linkedObjects) {
                    // Same key form as the parent map: id A1 in component version S9 gives A1|S9.
                    String key = linkedObject.getId() + "|" + linkedObject.getSWCVersionId();
                    // add returns false for a key already handled in this run, so an object linked
                    // from many places is taken only once.
                    if (synchronizationResult.getProcessedExternalObjectAndSwcIds().add(key)) {
                        sapObjects.add(linkedObject);
                        CttSynchronizationResultItem resultItem = synchronizationResult.getObjectInfoByObjectType(linkedObject.getObjectType());
                        // An object whose type has no result item is still returned, just not
                        // counted.
                        if (resultItem != null) {
                            resultItem.setCountTotal(resultItem.getCountTotal() + 1);
                        }
                    }
                }
                // Cleared under the same lock so the next call sees only links added after this
                // one. The keys stay in the processed set.
                linkedObjects.clear();
            },
            5,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while taking SAP objects. Time elapsed.", synchronizationId),
            String.format("Interrupted exception occurred while taking SAP objects of synchronization result %s", synchronizationId)
        );
        return sapObjects;
    }

    public ObjectVersionsPair prepareSapObjectForSync(
        @Header("agent") Agent agent,
        @Header("proObject") ESRepositoryObject proObject,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext
    ) {
        // Pairs the one given object under the repository registry. get(0) needs at least one pair
        // back; an empty list throws IndexOutOfBoundsException.
        return proTrackedObjectTypeSynchronizationService.prepareProObjectsForSync(
            agent, RegistryType.REPOSITORY, proObject.getObjectType(), null, objectTypeSynchronizationContext, true, null, List.of(proObject), true
        ).get(0);
    }

    public void processFailedSynchronizationSapObject(
        @Header("synchronizationId") String synchronizationId,
        @Header("proObject") ESRepositoryObject proObject,
        Exchange exchange
    ) {
        // Camel puts a handled exception in this property. When it is absent, the warning says
        // unknown error.
        Exception exception = exchange.getProperty(Exchange.EXCEPTION_CAUGHT, Exception.class);
        String warning = String.format("Couldn't synchronize SAP object %s %s (%s): %s", proObject.getObjectType(), proObject.getName(),
            proObject.getSWCName(), exception != null ? ExceptionUtils.getRootCauseMessage(exception) : "unknown error");
        log.warn(warning);
        // The warning goes onto the shared result, and this method throws nothing itself.
        trackedObjectsSynchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, warning);
    }

    private static boolean isSapObject(TrackedObject trackedObject) {
        // A null object counts as non-SAP; otherwise the component name decides.
        return trackedObject != null && ProTrackedObjectSynchronizationService.isSapObject(trackedObject.getSwcName());
    }

    /**
     * Types that the main pass leaves out and that run in a second pass: on PI 7.1 the iFlows,
     * which reference the objects of the first pass.
     */
    public List<TrackedObjectType> addPiAdditionalObjectTypes(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        List<TrackedObjectType> additionalObjectTypes = new ArrayList<>();
        // Any other platform, or a PI release that is not 7.1 or is still unknown, gets no extra
        // types.
        if (agent.getPlatform() != Platform.PRO
            || !ProSystemVersion.PRO_7_1.equals(agent.getDeserializedAdditionalData().getProSystemVersion())) {
            return additionalObjectTypes;
        }
        CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
        // Added only when this run asked for iFlows: a 7.1 run with PRO_IFLOW among its types gets
        // back a list holding only PRO_IFLOW.
        if (synchronizationResult.getSynchronizedObjectTypes().contains(TrackedObjectType.PRO_IFLOW)) {
            additionalObjectTypes.add(TrackedObjectType.PRO_IFLOW);
        }
        return additionalObjectTypes;
    }

    /**
     * A communication channel is named "party|component|channel", its business system or
     * component "party|component"; each channel synchronized in this run (all channels on a
     * forced rebuild) becomes a child of the system or component that owns it.
     */
    public void initObjectNameLinksBetweenChannelsAndSystems(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent
    ) {
        if (agent.getPlatform() != Platform.PRO) {
            return;
        }
        boolean batchMode = true;
        CttSynchronizationResult synchronizationResult = getSynchronizationResult(synchronizationId);
        TrackedObjectSearchCriteria channelCriteria = createLatestObjectsCriteria(agent, Collections.singletonList(TrackedObjectType.CHANNEL));
        // Without a forced rebuild, only channels created or updated in this run are linked. When
        // the result has no channel item, or no such ids, the method returns before reading any
        // objects.
        if (!synchronizationResult.isRebuildLinksForcefully()) {
            CttSynchronizationResultItem channelResultItem = synchronizationResult.getObjectInfoByObjectType(TrackedObjectType.CHANNEL);
            if (channelResultItem == null) {
                return;
            }
            List<String> channelIds = new ArrayList<>(channelResultItem.getCreatedObjectIds());
            // For updated channels, the right element of each pair is taken as the id to look up.
            channelIds.addAll(Utils.getValuesList(channelResultItem.getUpdatedObjectIds(), Pair::getRight));
            if (channelIds.isEmpty()) {
                return;
            }
            channelCriteria.setTrackedObjectIds(channelIds);
        }
        List<TrackedObject> channels = trackedObjectDao.searchByCriteria(channelCriteria, batchMode);
        if (channels.isEmpty()) {
            return;
        }
        // Business systems and components are read together and keyed by full name. On a duplicate
        // name, the first one found is kept.
        Map<String, TrackedObject> nameToSystem = trackedObjectDao.searchByCriteria(
                createLatestObjectsCriteria(agent, Arrays.asList(TrackedObjectType.SYSTEM, TrackedObjectType.COMPONENT)), batchMode
            ).stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
        int links = 0;
        for (TrackedObject channel : channels) {
            // Worked example: channel P1|C1|CH1 gives the owner name P1|C1. A name with no
            // separator is returned whole by substringBeforeLast, so it is looked up as it is.
            String systemName = StringUtils.substringBeforeLast(channel.getName(), "|");
            TrackedObject system = nameToSystem.get(systemName);
            // A channel whose owner is not stored is left unlinked and is not counted.
            if (system != null) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(system.getId(), channel.getId(), batchMode);
                links++;
            }
        }
        log.debug("{} channels of agent {} were linked with their systems", links, agent.getSystemId());
    }

    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        // IMap.get returns a copy of the stored result, so readers work on a snapshot and their
        // changes are not written back. An unknown id gives null.
        IMap<String, CttSynchronizationResult> synchronizationResults =
            hazelcastInstance.getMap(TrackedObjectsSynchronizationProcessManager.SYNCHRONIZATION_RESULTS_MAP);
        return synchronizationResults.get(synchronizationId);
    }

    private TrackedObjectSearchCriteria createLatestObjectsCriteria(Agent agent, Collection<TrackedObjectType> objectTypes) {
        // Latest versions only, with deleted ones left out, limited to this agent within its
        // organization. The types are copied into a new list.
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(new ArrayList<>(objectTypes));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        return searchCriteria;
    }
}
