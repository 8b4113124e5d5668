/*
 * Builds the version pairs that describe what changed in API Management since the last stored
 * versions, for proxies, key value maps and the target endpoints inside a proxy. Each tenant
 * object becomes a new unsaved tracked object that holds its content as a payload entry. The
 * SHA-256 hex of that content is its external version id. The new objects are matched by name
 * against the latest stored versions. A pair with no stored version is marked created, one whose
 * hash differs or whose stored version is deleted is marked updated, and the rest are marked not
 * updated. Stored objects left unmatched become deleted pairs.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apimgmt;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectTypeSynchronizationService;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * API Management objects carry no version a client can read, so a version is identified by the
 * hash of its content: an object is changed when the hash of what the tenant returns differs
 * from the stored one.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementTrackedObjectTypeSynchronizationService {

    private final ApiProxyObjectClient apiProxyObjectClient;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final RequestContextCreationService requestContextCreationService;
    private final TrackedObjectDao trackedObjectDao;
    private final ApiManagementObjectsService apiManagementObjectsService;
    /**
     * Serializes the key map entry values into the json bytes that are hashed and stored for a key
     * value map.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public List<ObjectVersionsPair> prepareApiManagementObjectsForSync(
        Agent agent,
        TrackedObjectType objectType,
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter
    ) {
        // An empty set means no name filter. A non-empty set limits both the stored versions that
        // are loaded and the tenant objects that are read.
        Set<String> objectNamesToSynchronize = new HashSet<>();
        if (apiManagementTrackedObjectsSynchronizationFilter != null) {
            // A filter can exclude a whole type, in which case the tenant is not contacted at all.
            if (apiManagementTrackedObjectsSynchronizationFilter.isSkipSynchronizationOfType(objectType)) {
                return new ArrayList<>();
            }
            objectNamesToSynchronize.addAll(apiManagementTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType));
        }
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // Only the names are fetched here, and each one is mapped to a loader. Content is
        // downloaded later and only for names that pass the filter.
        Map<String, Function<String, byte[]>> nameToContentLoader = new HashMap<>();
        // The system's modification time is the object's last change date, which a transport
        // records for the object it wrote, so the imported version is found again.
        Function<String, Date> modificationDateLoader;
        switch (objectType) {
            case API_PROXY -> {
                apiProxyObjectClient.getApiProxyNames(requestContext)
                    .forEach(name -> nameToContentLoader.put(name, apiProxyName -> apiProxyObjectClient.downloadApiProxy(requestContext, apiProxyName)));
                modificationDateLoader = apiProxyName -> apiProxyObjectClient.getApiProxyModificationDate(requestContext, apiProxyName);
            }
            case KEY_VALUE_MAP -> {
                keyMapEntriesClient.getKeyMapEntries(requestContext)
                    .forEach(name -> nameToContentLoader.put(name, keyMapName -> toJson(keyMapEntriesClient.getKeyMapEntryValues(keyMapName, requestContext))));
                modificationDateLoader = keyMapName -> keyMapEntriesClient.getKeyMapModificationDate(keyMapName, requestContext);
            }
            default -> {
                // Values of encrypted maps cannot be read back, so they cannot be versioned.
                log.debug("{} objects are not read from API Management", objectType);
                return new ArrayList<>();
            }
        }
        // The latest stored versions are indexed by name. Collectors.toMap throws
        // IllegalStateException if two of them share a name, so names must be unique within the
        // type.
        Map<String, TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(
            TrackedObjectTypeSynchronizationService.createTrackedObjectSearchCriteriaForLatestObjectsWithObjectNamesFilter(
                objectType, objectNamesToSynchronize, agent.getId(), agent.getOrganizationId()
            ),
            false
        ).stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity()));

        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (Map.Entry<String, Function<String, byte[]>> entry : nameToContentLoader.entrySet()) {
            String name = entry.getKey();
            // Names outside a non-empty filter are skipped before their content or date is loaded.
            if (!objectNamesToSynchronize.isEmpty() && !objectNamesToSynchronize.contains(name)) {
                continue;
            }
            // The name serves as both displayed name and external id. The content is loaded here,
            // and its hash decides the pair type.
            TrackedObject newVersion = createTrackedObject(agent, objectType, name, entry.getValue().apply(name), name, modificationDateLoader.apply(name));
            // Removing the match leaves in the map only the stored objects that the tenant no
            // longer returns.
            objectVersionsPairs.add(pair(newVersion, lastRegisteredVersions.remove(name)));
        }
        // Stored objects that the tenant did not list are reported as deleted. With a name filter,
        // only filtered names were loaded, so other objects are never reported as deleted.
        addDeletedObjects(objectVersionsPairs, lastRegisteredVersions.values());
        return objectVersionsPairs;
    }

    /**
     * The target endpoints of the new proxy version are paired with the stored children of the
     * previous one by name. A failure of one endpoint is reported and the others go on.
     */
    public List<ObjectVersionsPair> prepareApiProxyInnerObjectsForSync(
        Agent agent,
        ObjectVersionsPair apiProxyObjectVersionsPair,
        ApiProxyModel apiProxyModel,
        List<CttObjectSynchronizationResult> failedSynchronizationResults
    ) {
        // The stored parts are the latest non-deleted children of the old proxy version. On a
        // duplicate name, the first one is kept. A new proxy has no old version, so the map is
        // empty and every endpoint is created.
        Map<String, TrackedObject> storedInnerObjects = apiManagementObjectsService
            .getInnerTrackedObjectsForApiProxy(agent, apiProxyObjectVersionsPair.getOldVersionObject(), true)
            .stream().collect(Collectors.toMap(TrackedObject::getName, Function.identity(), (first, second) -> first));
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        TrackedObject apiProxy = apiProxyObjectVersionsPair.getNewVersionObject();
        if (apiProxyModel != null && apiProxy != null) {
            // Endpoints are read only when the proxy was parsed and has a new version. Otherwise
            // every stored part below is reported as deleted.
            for (Map.Entry<String, byte[]> targetEndpointFile : apiProxyModel.getTargetEndPointFiles().entrySet()) {
                // Only the last path segment is kept. For example, "apiproxy/targets/default.xml"
                // gives "default.xml", which becomes the displayed name.
                String fileName = StringUtils.substringAfterLast(targetEndpointFile.getKey(), "/");
                String name = TrackedObject.buildNameForCpiOrApiMgmtResource(apiProxy.getName(), fileName);
                try {
                    TrackedObject innerObject = createTrackedObject(agent, TrackedObjectType.API_TARGET_ENDPOINT, name, targetEndpointFile.getValue(), fileName,
                        apiProxy.getLastChangeDate());
                    objectVersionsPairs.add(pair(innerObject, storedInnerObjects.remove(name)));
                } catch (Exception ex) {
                    // The stored part is also removed on failure, so an endpoint that could not be
                    // read is reported as failed but not as deleted.
                    TrackedObject stored = storedInnerObjects.remove(name);
                    failedSynchronizationResults.add(new CttObjectSynchronizationResult(
                        null, null, name, TrackedObjectType.API_TARGET_ENDPOINT, stored != null ? stored.getGroupId() : null,
                        stored == null, false, true, ExceptionUtils.getRootCauseMessage(ex)
                    ));
                }
            }
        }
        addDeletedObjects(objectVersionsPairs, storedInnerObjects.values());
        return objectVersionsPairs;
    }

    /**
     * With no stored version, the pair is created. Otherwise the hashes are compared. For example,
     * a stored version that has the same hash and is not deleted gives not updated. A stored
     * version that is marked deleted gives updated even when its hash matches, so an object that
     * reappears is stored again.
     */
    private static ObjectVersionsPair pair(TrackedObject newVersion, TrackedObject lastRegisteredVersion) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newVersion);
        if (lastRegisteredVersion == null) {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        } else {
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            boolean changed = lastRegisteredVersion.isDeleted() || !newVersion.getExternalVersionId().equals(lastRegisteredVersion.getExternalVersionId());
            objectVersionsPair.setType(changed ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
        }
        return objectVersionsPair;
    }

    /**
     * Stored objects already marked deleted are skipped, so a deletion is only reported once.
     */
    private static void addDeletedObjects(List<ObjectVersionsPair> objectVersionsPairs, Iterable<TrackedObject> removedObjects) {
        for (TrackedObject removedObject : removedObjects) {
            if (!removedObject.isDeleted()) {
                ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                objectVersionsPair.setOldVersionObject(removedObject);
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                objectVersionsPairs.add(objectVersionsPair);
            }
        }
    }

    private byte[] toJson(Object value) {
        try {
            return jsonMapper.writeValueAsBytes(value);
        } catch (JsonProcessingException ex) {
            // The serialization failure is rethrown as ApplicationException and stops preparing
            // the whole type.
            throw new ApplicationException(ex);
        }
    }

    private static TrackedObject createTrackedObject(
        Agent agent, TrackedObjectType objectType, String name, byte[] content, String fileName, Date lastChangeDate
    ) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.API_MANAGEMENT);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setDisplayedName(fileName);
        trackedObject.setExternalId(name);
        // The content hash serves as the version: identical bytes give the same id and therefore
        // an unchanged pair.
        trackedObject.setExternalVersionId(DigestUtils.sha256Hex(content));
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(lastChangeDate);
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        trackedObject.serializeAdditionalData();
        // The payload entry gets its own random id and records the content size. It is stored
        // later, when the pair is synchronized.
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(content);
        payloadEntry.setPayloadSize(content.length);
        payloadEntry.setCreationDate(new Date());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }
}
