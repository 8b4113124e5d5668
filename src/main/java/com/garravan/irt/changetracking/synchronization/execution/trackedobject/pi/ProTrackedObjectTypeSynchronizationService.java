/*
 * Builds the ObjectVersionsPair list that the synchronization stores for one PI object type of an
 * agent. prepareProObjectsForSync routes the software component mapping and the file transport
 * types to their own builders. Any other type is read from the Simple Query client, filtered by
 * requested ids and compared with the last stored versions that findLastRegisteredVersions fetches
 * in a single DAO search. createTrackedObject turns each read object into a new TrackedObject with
 * the same identity fields, so new and stored versions are matched by external id joined with
 * software component version id.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.SwcMappingProObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Prepares version pairs for the objects of a PI system (Repository, Integration Directory, PI
 * TPM, and the software component mapping). Only objects changed since the last change date
 * stored for the type are read; the newest change date read is handed back in the run's map, so
 * the next run starts there.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProTrackedObjectTypeSynchronizationService {

    private final ProSimpleQueryClient proSimpleQueryClient;
    private final SwcMappingService swcMappingService;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportServiceBeanClient transportServiceBeanClient;

    /**
     * A non-null alreadyLoadedProObjects skips the query; changedAfter then only seeds the newest
     * change date. updatedAgentObjectTypeToLastChangeDateEntries is the caller's map, which
     * receives the new change date as epoch milliseconds keyed by the type name.
     */
    public List<ObjectVersionsPair> prepareProObjectsForSync(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries,
        ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        boolean ignoreLastChangeDate,
        Set<String> externalObjectIdsToSynchronize,
        List<ProObject> alreadyLoadedProObjects,
        boolean batchMode
    ) {
        if (objectType == TrackedObjectType.SWC_MAPPING) {
            return Collections.singletonList(prepareSwcMapping(agent, batchMode));
        }
        if (TrackedObjectType.getFileTransportObjectTypes().contains(objectType)) {
            return prepareTransports(agent, registryType, objectType, batchMode);
        }
        // The stored date is epoch milliseconds held as a string. It is parsed only when objects
        // are read by delta.
        String storedLastChangeDate = agent.getDeserializedAdditionalData().getLastChangeDateByObjectType(objectType);
        // Everything is read when the caller ignores the date, when no date has been stored yet,
        // or when the context forces payload-dependent initializations for objects that did not
        // change, since those objects would otherwise be missing from a delta read.
        boolean readAllObjects = ignoreLastChangeDate || storedLastChangeDate == null
            || (objectTypeSynchronizationContext != null && objectTypeSynchronizationContext.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
        Date changedAfter = readAllObjects ? null : new Date(Long.parseLong(storedLastChangeDate));

        List<ProObject> proObjects = alreadyLoadedProObjects != null
            ? alreadyLoadedProObjects
            : proSimpleQueryClient.queryObjects(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), objectType, changedAfter);
        // Ids are filtered after the query, so the query itself still returns every changed object
        // of the type.
        if (CollectionUtils.isNotEmpty(externalObjectIdsToSynchronize)) {
            proObjects = proObjects.stream().filter(proObject -> externalObjectIdsToSynchronize.contains(proObject.getId())).toList();
        }

        Map<String, TrackedObject> lastRegisteredVersions = findLastRegisteredVersions(agent, objectType, proObjects, batchMode);
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        // Starts at the stored date, so the saved date never moves back. With a stored 1000 and
        // objects changed at 1500 and 1200, 1500 is saved. With no dated objects, 1000 is written
        // back.
        Date newestChangeDate = changedAfter;
        for (ProObject proObject : proObjects) {
            TrackedObject newVersion = createTrackedObject(proObject, registryType, agent);
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            objectVersionsPair.setNewVersionObject(newVersion);
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.get(newVersion.getExternalIdAndSwcId());
            if (lastRegisteredVersion == null) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            } else {
                objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
                // A deleted last version counts as updated even with an equal version id, so the
                // object is registered again. Otherwise only a different external version id
                // counts as a change.
                boolean changed = lastRegisteredVersion.isDeleted()
                    || !newVersion.getExternalVersionId().equals(lastRegisteredVersion.getExternalVersionId());
                objectVersionsPair.setType(changed ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            }
            objectVersionsPairs.add(objectVersionsPair);
            if (proObject.getLastChangeDate() != null && (newestChangeDate == null || proObject.getLastChangeDate().after(newestChangeDate))) {
                newestChangeDate = proObject.getLastChangeDate();
            }
        }
        // The date is saved only for a run over all objects of the type. After an id filter,
        // changed objects that were left out would otherwise be skipped by the next delta read.
        if (newestChangeDate != null && updatedAgentObjectTypeToLastChangeDateEntries != null && CollectionUtils.isEmpty(externalObjectIdsToSynchronize)) {
            updatedAgentObjectTypeToLastChangeDateEntries.put(objectType.name(), String.valueOf(newestChangeDate.getTime()));
        }
        log.debug("{} {} objects of agent {} were read", proObjects.size(), objectType, agent.getSystemId());
        return objectVersionsPairs;
    }

    private ObjectVersionsPair prepareSwcMapping(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
            TrackedObjectType.SWC_MAPPING, null, agent.getId(), agent.getOrganizationId()
        );
        List<TrackedObject> storedMappings = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        // Only the first of the latest stored mappings is used. Null tells SwcMappingService that
        // no mapping has been stored yet.
        TrackedObject storedMapping = storedMappings.isEmpty() ? null : storedMappings.get(0);
        SwcMappingProObject swcMappingProObject = swcMappingService.prepareSwcMappingProObject(agent, storedMapping, batchMode);
        TrackedObject newVersion = createTrackedObject(swcMappingProObject, RegistryType.IRT_REGISTRY, agent);
        newVersion.setName(TrackedObjectType.SWC_MAPPING.getTitle());
        // The IOException from building the payload entry is rethrown unchecked, because this
        // method does not declare it.
        try {
            swcMappingService.enrichSwcMappingProObjectWithPayloadEntry(newVersion, swcMappingProObject);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newVersion);
        if (storedMapping == null) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        } else {
            objectVersionsPair.setOldVersionObject(storedMapping);
            // Only the version id that SwcMappingService produced decides between updated and not
            // updated.
            objectVersionsPair.setType(swcMappingProObject.getVersionId().equals(storedMapping.getExternalVersionId())
                ? ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED
                : ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
        }
        return objectVersionsPair;
    }

    /**
     * Transports are listed by the system's transport service, not by the Simple Query. A transport
     * doesn't change once made, so a listed transport is new or not updated; it keeps the object
     * versions it holds, which the linking step turns into links where they are tracked.
     */
    private List<ObjectVersionsPair> prepareTransports(Agent agent, RegistryType registryType, TrackedObjectType objectType, boolean batchMode) {
        List<ProObject> proObjects = new ArrayList<>();
        // Lets the second loop reach the name, references and payload of each transport, which
        // ProObject does not carry.
        Map<String, ProTransport> idToTransport = new HashMap<>();
        for (ProTransport transport : transportServiceBeanClient.queryTransports(agent, objectType)) {
            proObjects.add(new ProObject(transport.getTransportId(), transport.getTransportId(), objectType, transport.getLastChangeDate(), transport.getChangedBy()));
            idToTransport.put(transport.getTransportId(), transport);
        }
        // Looked up before the loop, so all transports of the type cost one DAO search.
        Map<String, TrackedObject> lastRegisteredVersions = findLastRegisteredVersions(agent, objectType, proObjects, batchMode);
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (ProObject proObject : proObjects) {
            ProTransport transport = idToTransport.get(proObject.getId());
            TrackedObject newVersion = createTrackedObject(proObject, registryType, agent);
            newVersion.setName(transport.getName());
            // The transport id also serves as the version id in the additional data, since a
            // transport never changes.
            newVersion.getDeserializedAdditionalData().setExternalVersionId(transport.getTransportId());
            newVersion.getDeserializedAdditionalData().setXiReferenceMetadataList(transport.getReferences());
            // References are stored in the same version-id-plus-software-component-id form as
            // externalVersionIdAndSwcId, so the linking step can match them to tracked versions.
            transport.getReferences().forEach(reference -> newVersion.getDeserializedAdditionalData().getLinkedTrackedObjectExternalVersionAndSwcIds()
                .add(IrtUtils.joinIds(reference.getVersionId(), reference.getSwcId())));
            // Serialized after all additional-data edits and before the payload entry is built, so
            // the stored form holds the references and linked ids.
            newVersion.serializeAdditionalData();
            newVersion.setPayloadEntry(CpiTrackedObjectsFactory.createBlobStoreEntryForJsonPayload(transport.getPayload(), newVersion, agent.getOrganizationId()));
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            objectVersionsPair.setNewVersionObject(newVersion);
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.get(newVersion.getExternalIdAndSwcId());
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            objectVersionsPair.setType(lastRegisteredVersion == null ? ObjectVersionsPair.Type.OBJECT_IS_CREATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            objectVersionsPairs.add(objectVersionsPair);
        }
        log.debug("{} {} of agent {} were read", proObjects.size(), objectType, agent.getSystemId());
        return objectVersionsPairs;
    }

    private Map<String, TrackedObject> findLastRegisteredVersions(Agent agent, TrackedObjectType objectType, List<ProObject> proObjects, boolean batchMode) {
        // An empty list returns at once, so no search runs with an empty id list.
        if (proObjects.isEmpty()) {
            return Collections.emptyMap();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        searchCriteria.setAgentId(agent.getId());
        searchCriteria.setObjectTypes(Collections.singletonList(objectType));
        // The search is by external id alone, so versions of the same id in other software
        // component versions are returned too. The map key below keeps them apart.
        searchCriteria.setExternalIds(proObjects.stream().map(ProObject::getId).distinct().toList());
        searchCriteria.setIsLastObjects(true);
        // When two stored objects share an id-plus-software-component key, the first one returned
        // is kept instead of failing the collect.
        return trackedObjectDao.searchByCriteria(searchCriteria, batchMode).stream()
            .collect(Collectors.toMap(TrackedObject::getExternalIdAndSwcId, Function.identity(), (first, second) -> first));
    }

    /**
     * Package-private and static. Both the delta path and the transport and mapping builders
     * create versions through it, which keeps their identity keys in one format.
     */
    static TrackedObject createTrackedObject(ProObject proObject, RegistryType registryType, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // Each call draws a fresh random group id.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(registryType);
        trackedObject.setObjectType(proObject.getObjectType());
        // Repository objects are named by their object name; other objects are named by their id.
        trackedObject.setName(proObject instanceof ESRepositoryObject esRepositoryObject ? esRepositoryObject.getName() : proObject.getId());
        trackedObject.setExternalId(proObject.getId());
        trackedObject.setExternalVersionId(proObject.getVersionId());
        trackedObject.setSwcId(proObject.getSWCVersionId());
        trackedObject.setSwcName(proObject.getSWCName());
        // Objects of different software component versions share their object id; objects without
        // a software component (Directory) are known by their id alone.
        trackedObject.setExternalIdAndSwcId(IrtUtils.joinIds(proObject.getId(), proObject.getSWCVersionId()));
        trackedObject.setExternalVersionIdAndSwcId(IrtUtils.joinIds(proObject.getVersionId(), proObject.getSWCVersionId()));
        trackedObject.setLastChangeDate(proObject.getLastChangeDate());
        trackedObject.setChangeBy(proObject.getChangedBy());
        // The creation date is the moment the pair is prepared, not the PI change date stored just
        // above.
        trackedObject.setCreationDate(new Date());
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        if (proObject instanceof ESRepositoryObject esRepositoryObject) {
            trackedObject.getDeserializedAdditionalData().setXmlNamespace(esRepositoryObject.getNameSpace());
        }
        // Serialized last, so the system id and namespace set above become part of the stored
        // additional data.
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
