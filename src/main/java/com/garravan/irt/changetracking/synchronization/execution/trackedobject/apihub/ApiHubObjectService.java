/*
 * Works out and applies change-tracking synchronization for one agent's API Hub packages and API
 * specifications. prepareApiHubObjectsForSync matches what the hub reports now against the last
 * registered tracked objects by name, and pairs each old version with its new one. Each pair is
 * marked created, updated or deleted, or keeps the type ObjectVersionsPair gives it.
 * syncApiHubObject then handles one pair: it downloads and compresses payloads where needed and,
 * for API objects, decides by byte comparison whether anything changed. It stores the outcome
 * through the DAOs or the version management service. The API-object branch only queries packages
 * already stored as non-deleted, so it sees package changes only after those are synchronized.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedApiHubObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.sapapihub.client.SapApiHubClient;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with no mutable state of its own; every call builds its own search criteria,
 * request context and result objects.
 */
@Service
@Slf4j
public class ApiHubObjectService {

    private final SapApiHubClient sapApiHubClient;
    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The only constructor, so Spring uses it for injection and matches the dependencies by type;
     * the parameter order differs from the field order without effect.
     */
    public ApiHubObjectService(
        TrackedObjectDao trackedObjectDao,
        SapApiHubClient sapApiHubClient,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
        RequestContextCreationService requestContextCreationService
    ) {
        this.sapApiHubClient = sapApiHubClient;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Builds the list of old/new version pairs for one object type. For API_PACKAGE it reads the
     * hub favorites. For any other type it walks the stored non-deleted packages and lists their
     * specifications of that type. changedApiPackageNames only decides which specifications get an
     * extra lookup for the modifying user.
     */
    public List<ObjectVersionsPair> prepareApiHubObjectsForSync(Agent agent, TrackedObjectType objectType, Set<String> changedApiPackageNames) {
        log.debug("#prepareApiHubObjectsForSync(Agent agent, TrackedObjectType objectType): {}, {}", agent.getId(), objectType);
        // Passed to every DAO call in this class.
        boolean batchMode = true;
        List<ObjectVersionsPair> cttPreparedTrackedObjects = new ArrayList<>();
        // No deleted filter here, so already-deleted last versions are loaded too; a package that
        // reappears is then paired with its deleted record instead of being treated as created.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(objectType));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> lastRegisteredVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Keyed by name; buildObjectVersionsPair removes matched entries, so whatever is left
        // afterwards exists locally but was not reported by the hub.
        Map<String, TrackedObject> lastRegisteredVersionsMap = Utils.buildIdToObjectMap(lastRegisteredVersions, TrackedObject::getName);

        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
            List<ApiPackage> apiPackages = sapApiHubClient.getFavoritesPackages(requestContext);
            for (ApiPackage apiPackage : apiPackages) {
                // Packages without synchronized objects are not paired, so if they were registered
                // before they stay in the map and end up marked deleted below.
                if (!apiPackage.isHasSynchronizedObjects()) {
                    continue;
                }
                TrackedObject apiPackageObject = ApiHubTrackedObjectsFactory.createTrackedObjectForApiPackage(agent, apiPackage);
                ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, apiPackageObject, TrackedObject::getName);
                cttPreparedTrackedObjects.add(objectVersionsPair);
            }
            //process objects, that deleted from api hub
            for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
                // Leftover entries that are already deleted are skipped, so a removed object is
                // reported as deleted only once.
                if (!trackedObject.isDeleted()) {
                    ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                    objectVersionsPair.setOldVersionObject(trackedObject);
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        } else {
            // A fresh criteria object limited to non-deleted last package versions; it replaces
            // the one above, whose results are already in the map.
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(agent.getId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.API_PACKAGE));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> apiPackages = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject apiPackage : apiPackages) {
                // One hub call per stored package, filtered by the requested API type.
                List<ApiSpecification> apiSpecificationsByPackage = sapApiHubClient.getHubApiSpecificationsByPackage(requestContext, apiPackage.getName(), objectType);
                for (ApiSpecification apiSpecification : apiSpecificationsByPackage) {
                    TrackedObject newTrackedObjectVersion = ApiHubTrackedObjectsFactory.createTrackedObjectForApiObject(agent, apiPackage, apiSpecification);
                    ObjectVersionsPair objectVersionsPair = buildObjectVersionsPair(lastRegisteredVersionsMap, newTrackedObjectVersion, TrackedObject::getName);
                    // The extra by-name call is made only for packages listed as changed. It
                    // writes into the same object the pair already holds, so the pair sees the
                    // changeBy value even though the pair was built first.
                    if (changedApiPackageNames.contains(apiPackage.getName())) {
                        ApiSpecification apiSpecificationWithCreatedByAndModifiedBy = sapApiHubClient.getHubApiSpecificationByName(requestContext, apiSpecification.getTechnicalName());
                        newTrackedObjectVersion.setChangeBy(apiSpecificationWithCreatedByAndModifiedBy.getModifiedBy());
                    }
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
            //process objects, that deleted from api hub
            for (TrackedObject trackedObject : lastRegisteredVersionsMap.values()) {
                if (!trackedObject.isDeleted()) {
                    ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
                    objectVersionsPair.setOldVersionObject(trackedObject);
                    // API objects keep their package's external id in additional data; deleted
                    // pairs carry it because they have no new version to take it from.
                    objectVersionsPair.setExternalPackageId(trackedObject.getDeserializedAdditionalData().getPackageExternalId());
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
                    cttPreparedTrackedObjects.add(objectVersionsPair);
                }
            }
        }
        return cttPreparedTrackedObjects;
    }

    /**
     * Downloads the raw payload for one tracked object and times the call in nanoseconds. Packages
     * are fetched by name alone; the four API types also pass format, which syncApiHubObject fills
     * with its file extension. Any other type is rejected before a request is made.
     */
    private LoadedApiHubObjectResult loadApiHubObject(Agent agent, TrackedObject trackedObject, String format) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        byte[] apiHubObject;
        long downloadTime;
        switch (trackedObject.getObjectType()) {
            case API_PACKAGE:
                long startTime = System.nanoTime();
                apiHubObject = sapApiHubClient.downloadApiPackage(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                break;
            case REST_API:
            case ODATA_API:
            case ODATAV4_API:
            case SOAP_API:
                startTime = System.nanoTime();
                apiHubObject = sapApiHubClient.downloadApiObject(requestContext, trackedObject.getName(), format);
                downloadTime = System.nanoTime() - startTime;
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }
        // Only the highest threshold crossed is logged: a 12 MB payload (12,582,912 bytes) passes
        // the 10 MB check (10,485,760) and logs just that line. Payloads of 1 MB or less log
        // nothing.
        if (apiHubObject.length > 50 * 1024 * 1024) {
            log.info("API Hub object with type {} larger than 50Mb was found.", trackedObject.getObjectType());
        } else if (apiHubObject.length > 10 * 1024 * 1024) {
            log.info("API Hub object with type {} larger than 10Mb was found.", trackedObject.getObjectType());
        } else if (apiHubObject.length > 1024 * 1024) {
            log.info("API Hub object with type {} larger than 1Mb was found.", trackedObject.getObjectType());
        }
        LoadedApiHubObjectResult loadedApiHubObjectResult = new LoadedApiHubObjectResult();
        loadedApiHubObjectResult.setDownloadTime(downloadTime);
        loadedApiHubObjectResult.setPayload(apiHubObject);
        return loadedApiHubObjectResult;
    }

    /**
     * Applies one pair from prepareApiHubObjectsForSync inside a transaction. For API objects it
     * may first download the new payload and switch the pair to updated. It then persists
     * according to the pair type: new version, insert, soft delete, or nothing. It returns a
     * result with ids, group, flags, download time and payload size.
     */
    @Transactional
    public CttObjectSynchronizationResult syncApiHubObject(Agent agent, ObjectVersionsPair objectVersionsPair, ProductLicense productLicense, Set<String> changedApiPackageNames) throws IOException, LicenseException {
        boolean batchMode = true;
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        // Deleted pairs have only an old version, so the type comes from whichever side is
        // present.
        TrackedObjectType objectType = newTrackedObjectVersion != null ? newTrackedObjectVersion.getObjectType() : oldTrackedObjectVersion.getObjectType();
        String fileExtension;
        // The extension is stored in the blob entry metadata and also passed as the download
        // format for API objects.
        switch (objectType) {
            case API_PACKAGE:
                fileExtension = "xml";
                break;
            case REST_API:
            case ODATA_API:
            case ODATAV4_API:
                fileExtension = "json";
                break;
            case SOAP_API:
                fileExtension = "wsdl";
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + objectType);
        }
        LoadedApiHubObjectResult loadedApiHubObjectResult = null;
        BlobStoreEntry payloadEntry = null;
        // Downloads up front for created pairs of any type and for API objects whose package name
        // (held in swcName) is in changedApiPackageNames. Example: a REST API in a changed package
        // with an existing old version is downloaded and compared. The same API in an unchanged
        // package skips this block and keeps its prepared type. Packages that are not new are
        // never downloaded here; the updated case loads them.
        if ((!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())
            && !TrackedObjectType.API_PACKAGE.equals(objectType)
            && changedApiPackageNames.contains(newTrackedObjectVersion.getSwcName()))
            || ObjectVersionsPair.Type.OBJECT_IS_CREATED.equals(objectVersionsPair.getType())) {
            loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
            payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
            // The entry built here is only persisted in the created case or through the version
            // management service. On the not-updated path it is dropped.
            newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
            newTrackedObjectVersion.setPayloadEntry(payloadEntry);
            if (oldTrackedObjectVersion != null) {
                // The stored payload must be attached before checkIfApiObjectHasNewerVersion,
                // which reads it from the old version.
                BlobStoreEntry lastRegisteredObjectVersionPayload = blobStoreEntryDao.getByIdAndOrganizationId(oldTrackedObjectVersion.getPayloadId(), oldTrackedObjectVersion.getOrganizationId(), batchMode);
                oldTrackedObjectVersion.setPayloadEntry(lastRegisteredObjectVersionPayload);
                // An API object becomes updated only here, since buildObjectVersionsPair sets
                // updated only for packages. So every updated or created pair reaching the switch
                // below has a loaded result to report the download time.
                if (checkIfApiObjectHasNewerVersion(oldTrackedObjectVersion, loadedApiHubObjectResult)) {
                    objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
                }
            }
        }
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                // Packages reach the updated case from the date check without being downloaded
                // above, so their payload is fetched here.
                if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())) {
                    loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
                    payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The blob entry is handed over unsaved; persisting it together with the new
                // version is left to the version management service.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, payloadEntry, null, productLicense, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), oldTrackedObjectVersion.getId(), newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(), false, false, loadedApiHubObjectResult.getDownloadTime(), payloadEntry.getPayloadSize());
                break;
            // No download time or payload size is reported, and the old id stands as the current
            // version.
            case OBJECT_IS_NOT_UPDATED:
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(oldTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(), false, true, 0L, 0L);
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())) {
                    loadedApiHubObjectResult = loadApiHubObject(agent, objectVersionsPair.getNewVersionObject(), fileExtension);
                    payloadEntry = createBlobStoreEntryForApiHubObject(agent.getOrganizationId(), loadedApiHubObjectResult.getPayload(), newTrackedObjectVersion.getName(), fileExtension);
                    newTrackedObjectVersion.setPayloadId(payloadEntry.getId());
                }
                // The blob entry is inserted before the tracked object that points to it through
                // payloadId. The payload bytes are then cleared to drop them from memory, while
                // the result still reads the payload size afterwards.
                blobStoreEntryDao.insert(payloadEntry, batchMode);
                payloadEntry.clearPayload();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null, newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(), newTrackedObjectVersion.getGroupId(), true, false, loadedApiHubObjectResult.getDownloadTime(), payloadEntry.getPayloadSize());
                break;
            case OBJECT_IS_DELETED:
                log.debug("Marking {} object {} as deleted.", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                // A soft delete: the record stays and only its flag changes, which also stops
                // prepareApiHubObjectsForSync from reporting it as deleted again.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(oldTrackedObjectVersion.getId(), null, oldTrackedObjectVersion.getName(), oldTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(), false, false, true);
                break;
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Pairs a new version with the last registered one of the same key and takes that one out of
     * the map. Because of the removal, a second new object with the same key finds nothing and is
     * marked created. For a matched package the type is set to updated only if its last change
     * date is strictly later. A matched API object keeps the type ObjectVersionsPair gives it
     * until syncApiHubObject compares payloads.
     */
    private ObjectVersionsPair buildObjectVersionsPair(Map<String, TrackedObject> lastRegisteredVersionsMap, TrackedObject newTrackedObjectVersion, Function<TrackedObject, String> keyFetcher) {
        ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
        objectVersionsPair.setNewVersionObject(newTrackedObjectVersion);
        if (lastRegisteredVersionsMap.containsKey(keyFetcher.apply(newTrackedObjectVersion))) {
            TrackedObject lastRegisteredVersion = lastRegisteredVersionsMap.remove(keyFetcher.apply(newTrackedObjectVersion));
            objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
            // Equal dates leave a package's type unchanged, so re-reading an untouched package
            // does not create a version.
            if (TrackedObjectType.API_PACKAGE.equals(newTrackedObjectVersion.getObjectType())
                && newTrackedObjectVersion.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate())) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_UPDATED);
            }
        } else {
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
        }
        return objectVersionsPair;
    }

    /**
     * Builds, but does not persist, a compressed payload entry for the organization. The name and
     * extension are written into the additional data, which is then serialized so the stored form
     * includes them.
     */
    private BlobStoreEntry createBlobStoreEntryForApiHubObject(String organizationId, byte[] payload, String fileName, String fileExtension) throws IOException {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // Compression runs after the payload is set, so the entry holds the compressed form while
        // the caller keeps the raw bytes in LoadedApiHubObjectResult.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(fileName);
        payloadEntry.getDeserializedAdditionalData().setExtension(fileExtension);
        payloadEntry.serializeAdditionalData();

        return payloadEntry;
    }

    /**
     * Decompresses the stored payload of the last version and compares it byte for byte with the
     * freshly downloaded payload. Any difference counts as newer, and so does a deleted last
     * version, so an API object that reappears on the hub is brought back even if its content is
     * identical.
     */
    private boolean checkIfApiObjectHasNewerVersion(TrackedObject lastRegisteredVersion, LoadedApiHubObjectResult loadedApiHubObjectResult) {
        try {
            BlobStoreEntry lastRegisteredObjectVersionPayload = lastRegisteredVersion.getPayloadEntry();
            // Compressed stored bytes would never equal the raw download, so decompression must
            // come before the comparison.
            lastRegisteredObjectVersionPayload.decompress();
            boolean versionsAreEquals = Arrays.equals(lastRegisteredObjectVersionPayload.getPayload(), loadedApiHubObjectResult.getPayload());
            return !versionsAreEquals || lastRegisteredVersion.isDeleted();
        } catch (IOException ex) {
            // A failed decompression is logged and rethrown as an unchecked ApplicationException.
            log.debug("Cannot check if API object has newer version: ", ex);
            throw new ApplicationException("Cannot check if API object has newer version: ", ex);
        }
    }
}
