/*
 * Keeps stored CPI tracked objects (integration flows, their resources and the shared resources
 * that group copies of a resource) linked and consistent, and builds derived views of them.
 * Synchronization finds the newest linked resource version and compares its decompressed payload
 * bytes with the shared resource's payload, then either relinks the shared resource or creates a
 * new version of it through the version management service. The fill methods set up-to-date flags
 * and shared-resource names on objects the caller has already loaded. A simplified flow document
 * is produced by running an XSLT stylesheet over the flow payload, with the flow's resource
 * children passed as parameters. Package names come from the live CPI tenant, merged with stored
 * package objects.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.util.XsltUtils;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.license.ProductLicense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.transform.TransformerException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring service bean; every collaborator arrives through the constructor and is held in a final
 * field, so the bean keeps no mutable state of its own between calls.
 */
@Slf4j
@Service
public class CpiObjectService implements CpiObjectServiceFacade {

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiPackagesFilterService cpiPackagesFilterService;

    /**
     * Opened anew on each simplifyIFlow call and closed in that method's finally block, so
     * concurrent calls do not share a stream.
     */
    private final Resource stylesheetForSimplifyingIFlowResource;

    private final TrackedObjectsUtilsService trackedObjectsUtilsService;

    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;

    private final RequestContextCreationService requestContextCreationService;

    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final AgentDao agentDao;

    /**
     * The stylesheet is resolved from the classpath file StylesheetForSimplifyingIFlow.xsl; all
     * other arguments are plain bean injections.
     */
    public CpiObjectService(
        IntegrationPackageClient integrationPackageClient,
        CpiPackagesFilterService cpiPackagesFilterService,
        TrackedObjectsUtilsService trackedObjectsUtilsService,
        TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
        RequestContextCreationService requestContextCreationService,
        @Value("classpath:StylesheetForSimplifyingIFlow.xsl") Resource stylesheetForSimplifyingIFlowResource,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao
    ) {
        this.requestContextCreationService = requestContextCreationService;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.integrationPackageClient = integrationPackageClient;
        this.cpiPackagesFilterService = cpiPackagesFilterService;
        this.stylesheetForSimplifyingIFlowResource = stylesheetForSimplifyingIFlowResource;
        this.trackedObjectsUtilsService = trackedObjectsUtilsService;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
    }

    /**
     * Runs in one transaction, and batchMode is passed unchanged to every DAO call. The shared
     * resource's child links lead to resource groups, and the newest latest version across those
     * groups is the reference. If its payload equals the shared resource's payload, only the links
     * are rebuilt. Otherwise a new shared-resource version is created with that payload and linked
     * to every latest resource. Returns early when the shared resource has no child links, and
     * throws ApplicationException when either payload entry is missing.
     */
    @Transactional
    public void synchronizeSharedResource(TrackedObject sharedResource, ProductLicense productLicense, boolean batchMode) throws IOException, LicenseException {
        log.debug("#synchronizeSharedResource(TrackedObject sharedResource): {}", sharedResource);
        // Child links may still point at older resource versions, so these ids are only a starting
        // point for finding the groups.
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
        if (resourceIds.isEmpty()) {
            log.info("Shared resource has no linked resources, synchronization skipped.");
            return;
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sharedResource.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(resourceIds);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Links are widened to whole groups, so that a newer version of a linked resource is found
        // even when the shared resource is not yet linked to it.
        Set<String> groupIds = Utils.getValuesSet(resources, TrackedObject::getGroupId);
        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sharedResource.getOrganizationId());
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Only latest versions of every group linked to the shared resource are considered; the
        // one with the newest last change date wins. A shared resource with no child links is
        // skipped above.
        TrackedObject latestVersionResource = resources.get(0);
        for (TrackedObject resource : resources) {
            // Uses a strict comparison, so on equal dates the earlier entry in the result list
            // stays. For example, with dates 10:00, 12:00 and 12:00, the first 12:00 object wins.
            if (resource.getLastChangeDate().after(latestVersionResource.getLastChangeDate())) {
                latestVersionResource = resource;
            }
        }
        BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(latestVersionResource.getPayloadId(), sharedResource.getOrganizationId(), batchMode);
        if (resourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", latestVersionResource.getPayloadId()));
        }
        BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), sharedResource.getOrganizationId(), batchMode);
        if (sharedResourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
        }
        // Both entries are decompressed first, because the comparison below works on raw bytes;
        // compressed forms of the same content need not match.
        resourcePayload.decompress();
        sharedResourcePayload.decompress();

        if (Arrays.equals(resourcePayload.getPayload(), sharedResourcePayload.getPayload())) {
            // The old links are deleted before the new ones are added. In the reverse order the
            // delete would also remove the fresh links, because it clears every link of this
            // parent.
            trackedObjectDao.deleteTrackedObjectLinksByParentIds(Collections.singletonList(sharedResource.getId()), batchMode);
            for (TrackedObject resource : resources) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), batchMode);
            }

            log.info("Shared resource has actual state.");
            return;
        }

        // Keeps the existing shared resource's type and name and records the change as made by
        // "SYSTEM". Organization, agent and system id are taken from the newest resource.
        TrackedObject newVersionSharedResource = createSharedResourceTrackedObjectFromResource(latestVersionResource, sharedResource.getObjectType(), sharedResource.getName(), "SYSTEM");
        // The new version gets its own blob entry with a random id rather than reusing the
        // resource's entry id. The copy is taken before the source entry is cleared on the next
        // line.
        sharedResourcePayload = BlobStoreEntry.copyBlobStoreEntry(resourcePayload);
        sharedResourcePayload.setId(UUID.randomUUID().toString());
        resourcePayload.clearPayload();
        newVersionSharedResource.setPayloadId(sharedResourcePayload.getId());
        // createSharedResourceTrackedObjectFromResource sets only the system id in the additional
        // data, so the source PI object id is carried over from the previous version here.
        newVersionSharedResource.getDeserializedAdditionalData()
            .setSourcePiTrackedObjectId(sharedResource.getDeserializedAdditionalData().getSourcePiTrackedObjectId());
        // The new version and its payload are handed over together with the previous version,
        // which the service is expected to update.
        trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(sharedResource, newVersionSharedResource, sharedResourcePayload, null, productLicense, batchMode);

        // Links are created from the new version's id, so each latest resource version points at
        // the newest shared resource.
        for (TrackedObject resource : resources) {
            trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(newVersionSharedResource.getId(), resource.getId(), batchMode);
        }
    }

    /**
     * Does nothing unless the object is a shared resource. It reads the child objects already
     * attached to the shared resource, so the caller must populate them first. Each child's flag
     * is true only when its decompressed payload bytes equal the shared resource's. A missing
     * payload entry throws ApplicationException, and an IOException from decompression is wrapped
     * into one.
     */
    public void fillUpToDateFlagForResourcesRelatedToSharedResource(TrackedObject sharedResource, String organizationId) {
        log.debug("#fillUpToDateFlagForResourcesRelatedToSharedResource(TrackedObject sharedResource, String organizationId): {}, {}", sharedResource, organizationId);
        if (!sharedResource.isSharedResource()) {
            return;
        }
        try {
            // The shared payload is loaded and decompressed once, outside the loop, and compared
            // against every child.
            BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId);
            if (sharedResourcePayload == null) {
                throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
            }
            sharedResourcePayload.decompress();
            for (TrackedObject resource : sharedResource.getChildObjects()) {
                BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(resource.getPayloadId(), organizationId);
                if (resourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", resource.getPayloadId()));
                }
                resourcePayload.decompress();
                resource.setIsUpToDateWithSourceObjectState(Arrays.equals(sharedResourcePayload.getPayload(), resourcePayload.getPayload()));
            }
        } catch (IOException ex) {
            throw new ApplicationException("Error occurred while filling up-to-date identifier for shared resources: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Acts only on CPI_IFLOW objects whose child objects are already attached. First it collects
     * the parent ids of each resource-typed child. It then runs one search for shared-resource
     * types among all those parents, limited to the flow's agent. Finally it sets each resource's
     * shared-resource id, name and up-to-date flag. Errors are handled as in
     * fillUpToDateFlagForResourcesRelatedToSharedResource.
     */
    public void fillSharedResourceInformationForIFlowResources(TrackedObject iFlow, String organizationId) {
        log.debug("#fillSharedResourceInformationForIFlowResources(TrackedObject sharedResource, String organizationId): {}, {}", iFlow, organizationId);

        if (!iFlow.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            return;
        }

        Set<String> allParentObjectIds = new HashSet<>();
        Map<TrackedObject, Set<String>> resourceToSharedResourceIdsMap = new HashMap<>();
        for (TrackedObject childObject : iFlow.getChildObjects()) {
            if (TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                Set<String> parentObjectIds = new HashSet<>(trackedObjectDao.getAllParentLinksByObjectId(childObject.getId()));
                // Resources without parent links stay out of the map and never receive
                // shared-resource information.
                if (CollectionUtils.isNotEmpty(parentObjectIds)) {
                    allParentObjectIds.addAll(parentObjectIds);
                    resourceToSharedResourceIdsMap.put(childObject, parentObjectIds);
                }
            }
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(iFlow.getAgentId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(allParentObjectIds));
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        // Only the last object of each group is kept, so a resource whose parent link points at an
        // outdated shared-resource version finds no match below.
        sharedResources = trackedObjectSearchService.findLastTrackedObjectInEachGroup(sharedResources);
        Map<String, TrackedObject> sharedResourceIdToSharedResourceMap = Utils.buildIdToObjectMap(sharedResources, AbstractEntity::getId);

        try {
            for (Map.Entry<TrackedObject, Set<String>> resourceToParentObjectIdsEntry : resourceToSharedResourceIdsMap.entrySet()) {
                TrackedObject sharedResource = null;
                // When more than one parent id matches, the last one seen wins. HashSet iteration
                // order is not defined, so the choice among several matches is arbitrary.
                for (String parentId : resourceToParentObjectIdsEntry.getValue()) {
                    if (sharedResourceIdToSharedResourceMap.containsKey(parentId)) {
                        sharedResource = sharedResourceIdToSharedResourceMap.get(parentId);
                    }
                }

                // A resource whose parents include no latest shared resource keeps its fields
                // unchanged.
                if (sharedResource == null) {
                    continue;
                }

                resourceToParentObjectIdsEntry.getKey().setSharedResourceId(sharedResource.getId());
                resourceToParentObjectIdsEntry.getKey().setSharedResourceName(sharedResource.getName());

                BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(resourceToParentObjectIdsEntry.getKey().getPayloadId(), organizationId);
                if (resourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", resourceToParentObjectIdsEntry.getKey().getPayloadId()));
                }
                resourcePayload.decompress();
                BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId);
                if (sharedResourcePayload == null) {
                    throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
                }
                sharedResourcePayload.decompress();
                // True only when the decompressed bytes are identical; any difference, including
                // whitespace, makes the resource count as diverged.
                resourceToParentObjectIdsEntry.getKey().setIsUpToDateWithSourceObjectState(Arrays.equals(sharedResourcePayload.getPayload(), resourcePayload.getPayload()));

            }
        } catch (IOException ex) {
            throw new ApplicationException("Error occurred while filling up-to-date identifier for shared resources: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    /**
     * Collects every descendant of the object through the search service, passing a set that
     * already holds the start id and using non-batch mode. ListUtils.select then keeps, in their
     * original order, only the CPI flow resource types.
     */
    public List<TrackedObject> getIFlowResources(String objectId, String organizationId) {
        log.debug("#getIFlowResources(String objectId, String organizationId):{}, {}", objectId, organizationId);
        List<TrackedObject> childObjects = (trackedObjectSearchService.getAllChildObjects(objectId, SetUtils.hashSet(objectId), organizationId, false));

        return ListUtils.select(childObjects, childObject -> TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType()));
    }

    /**
     * Throws IllegalArgumentException for object types that have no local resources, and returns a
     * new empty list when the object has no child links. With selectOnlyLastObjects the search
     * itself is limited to objects marked as last. Without it, every linked version is fetched and
     * then reduced by findLastTrackedObjectInEachGroup, so a flow linked only to an older version
     * of a resource still gets that resource back. The search always runs in batch mode.
     */
    public List<TrackedObject> getResourceTrackedObjects(TrackedObject trackedObject, boolean selectOnlyLastObjects) {
        if (!TrackedObjectType.getCpiObjectTypesHavingLocalResources().contains(trackedObject.getObjectType())) {
            throw new IllegalArgumentException(String.format("Couldn't get resource tracked objects for %s object!", trackedObject.getObjectType()));
        }
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId());
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(trackedObject.getAgentId());
        trackedObjectSearchCriteria.setTrackedObjectIds(childIds);
        // Flow configuration objects are excluded by type and never appear in the result.
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiLocalResourceTypesExcludingIFlowConfiguration());
        if (selectOnlyLastObjects) {
            trackedObjectSearchCriteria.setIsLastObjects(true);
        }
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        if (!selectOnlyLastObjects) {
            trackedObjects = trackedObjectSearchService.findLastTrackedObjectInEachGroup(trackedObjects);
        }
        return trackedObjects;
    }

    /**
     * Removes the links from the current shared resource to every version of the given resource,
     * inside one transaction. Preconditions: the resource exists in the organization, it is the
     * latest version of its group, and at least one latest shared resource is among its parents.
     * Otherwise ApplicationException is thrown. Links from other parents, and links to ids outside
     * the resource's group, are left in place.
     */
    @Transactional
    public void detachResourceFromSharedResource(String resourceId, String organizationId) {
        log.debug("#detachResourceFromSharedResource(String resourceId, String organizationId): {}, {}", resourceId, organizationId);

        trackedObjectDao.initBatchSession();

        // Assert.notNull throws IllegalArgumentException for a null id; this check runs after the
        // batch session has been initialized.
        Assert.notNull(resourceId, "Resource id cannot be null");

        TrackedObject resource = trackedObjectDao.getByIdAndOrganizationId(resourceId, organizationId);
        if (resource == null) {
            throw new ApplicationException(String.format("Cannot find resource by id %s", resourceId));
        }
        // A non-null next version id means a newer version exists, so only the newest version can
        // start a detach.
        if (resource.getNextVersionId() != null) {
            throw new ApplicationException("Detach shared resource operation is availabe only for latest version of resource");
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(resource.getAgentId());
        // All versions in the group are gathered so that links to older versions of the same
        // resource are removed too, not just the link to this one.
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(resource.getGroupId()));
        List<TrackedObject> resourceVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);
        Set<String> resourceVersionsIds = Utils.getValuesSet(resourceVersions, AbstractEntity::getId);

        trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        // Parents are looked up from the given latest version only, so a shared resource linked
        // solely to older versions is not found and the call fails as already detached.
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectDao.getAllParentLinksByObjectId(resourceId));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> sharedResources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        if (CollectionUtils.isEmpty(sharedResources)) {
            throw new ApplicationException("Shared resource has been already detached");
        }

        // If several latest shared resources are parents, only the first in search order is
        // detached.
        TrackedObject sharedResource = sharedResources.get(0);
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId());
        for (String childResourceId : resourceIds) {
            // Example: group versions {r1, r2, r3} and shared-resource children {r2, r3, x}; the
            // links to r2 and r3 are deleted and the link to x stays.
            if (resourceVersionsIds.contains(childResourceId)) {
                trackedObjectDao.deleteTrackedObjectLink(sharedResource.getId(), childResourceId);
            }
        }
    }

    /**
     * Builds an unsaved shared-resource object in a new group, with a random group id, for the
     * same organization, agent and system id as the source resource. The external id, SWC name and
     * version are cleared, and creation and change dates are set to the current time. Neither an
     * id nor a payload id is set here, so callers must assign the payload id before persisting.
     */
    public TrackedObject createSharedResourceTrackedObjectFromResource(
        TrackedObject sourceResource,
        TrackedObjectType sharedResourceObjectType,
        String resourceName,
        String changeBy) {
        TrackedObject sharedResource = new TrackedObject();
        sharedResource.setOrganizationId(sourceResource.getOrganizationId());
        sharedResource.setAgentId(sourceResource.getAgentId());
        sharedResource.setGroupId(UUID.randomUUID().toString());
        sharedResource.setRegistryType(RegistryType.IRT_REGISTRY);
        sharedResource.setName(resourceName);
        sharedResource.setObjectType(sharedResourceObjectType);
        sharedResource.setExternalId(null);
        sharedResource.setSwcName(null);
        sharedResource.setCreationDate(new Date());
        sharedResource.setLastChangeDate(new Date());
        sharedResource.setChangeBy(changeBy);
        sharedResource.setVersion(null);

        TrackedObject.AdditionalData additionalData = new TrackedObject.AdditionalData();
        additionalData.setSystemId(sourceResource.getDeserializedAdditionalData().getSystemId());
        sharedResource.setDeserializedAdditionalData(additionalData);
        // Serialization must follow setDeserializedAdditionalData so that the stored form holds
        // the system id just set.
        sharedResource.serializeAdditionalData();

        return sharedResource;
    }

    /**
     * Loads the flow, attaches its resource children in non-last mode, then decompresses and
     * simplifies the flow payload. Returns the payload name without extension plus ".xml", paired
     * with a stream holding the result bytes. A missing flow or payload entry throws
     * ApplicationException. Any exception from decompression or simplification is logged and
     * rethrown wrapped, including an ApplicationException already raised by simplifyIFlow.
     */
    public MutablePair<String, ByteArrayOutputStream> getSimplifiedIFlowPayload(String organizationId, String iFlowId) {
        log.debug("#getSimplifiedIFlowPayload(String organizationId, String iFlowId): {}, {}", organizationId, iFlowId);
        boolean batchMode = false;

        Assert.notNull(organizationId, "Organization Id should not be null");
        Assert.notNull(iFlowId, "IFlow Id should not be null");
        TrackedObject iFLow = trackedObjectDao.getByIdAndOrganizationId(iFlowId, organizationId);
        if (iFLow == null) {
            throw new ApplicationException(String.format("Cannot find tracked object with id %s", iFlowId));
        }
        // Must run before simplifyIFlow, because the stylesheet parameters resources and length
        // are read from these child objects.
        iFLow.setChildObjects(getResourceTrackedObjects(iFLow, false));

        String payloadId = iFLow.getPayloadId();

        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId);
        if (payload == null) {
            throw new ApplicationException(String.format("Cannot find payload with id %s", payloadId));
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            payload.decompress();
            outputStream.write(simplifyIFlow(payload.getPayload(), iFLow));

            return new MutablePair<>(payload.getNameWithoutExtension() + ".xml", outputStream);
        } catch (Exception ex) {
            log.error(String.format("Error occurred while simplifying payload id: %s, message: %s", payloadId, ex.getMessage()), ex);
            throw new ApplicationException(String.format("Error occurred while simplifying payload with id: %s, message: %s", payloadId, ex.getMessage()), ex);
        }
    }

    /**
     * Requires an existing CPI agent and throws ApplicationException otherwise. Technical names
     * from the live tenant are merged with the names of the latest non-deleted PACKAGE objects,
     * and the set removes duplicates. Names the filter service marks as skipped are dropped, and
     * the rest are sorted. Example: tenant {B, A} and stored {A, C}, with C marked as skipped,
     * gives [A, B].
     */
    public List<String> getAllPackageNames(String agentId, String organizationId) {
        log.debug("#getAllPackageNames(String agentId, String organizationId): {}, {}", agentId, organizationId);

        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format("Getting all packages names is possible only for CPI agents but agent %s is %s", agent.getSystemId(), agent.getPlatform()));
        }
        List<IntegrationPackage> integrationPackages = integrationPackageClient.getIntegrationPackages(requestContextCreationService.createRequestContext(agent), null);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.PACKAGE));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> packageTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria);

        Set<String> technicalNamesSet = Utils.getValuesSet(integrationPackages, IntegrationPackage::getTechnicalName);
        technicalNamesSet.addAll(Utils.getValuesSet(packageTrackedObjects, TrackedObject::getName));
        List<String> technicalNames = new ArrayList<>(technicalNamesSet);
        // CollectionUtils.filter removes, in place, every element for which the predicate is
        // false, so only names that should not be skipped remain.
        CollectionUtils.filter(technicalNames, technicalName -> !cpiPackagesFilterService.checkIfPackageShouldBeSkipped(technicalName));
        Collections.sort(technicalNames);
        return technicalNames;
    }

    /**
     * Uses the flow's own name, with its SWC name passed as the package name.
     */
    public byte[] simplifyIFlow(byte[] iFlowPayload, TrackedObject iFlow) {
        return simplifyIFlow(iFlowPayload, iFlow, iFlow.getName(), iFlow.getSwcName());
    }

    /**
     * Passes seven stylesheet parameters: flow name, package name, version, changeBy, the last
     * change date formatted as dd/MM/yyyy HH:mm, the child resource list and its size. The flow's
     * child objects must be non-null, because size() is called on them. IOException and
     * TransformerException are logged and wrapped in ApplicationException, and both streams are
     * closed in the finally block.
     */
    public byte[] simplifyIFlow(byte[] iFlowPayload, TrackedObject iFlow, String iflowName, String packageName) {
        ByteArrayInputStream xmlFile = null;
        InputStream xsltFile = null;
        try {
            xmlFile = new ByteArrayInputStream(iFlowPayload);
            xsltFile = stylesheetForSimplifyingIFlowResource.getInputStream();
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("iFlowName", iflowName);
            parameters.put("packageName", packageName);
            parameters.put("version", iFlow.getVersion());
            parameters.put("changeBy", iFlow.getChangeBy());
            parameters.put("changeAt", IrtUtils.getFormattedDate(iFlow.getLastChangeDate(), "dd/MM/yyyy HH:mm"));
            parameters.put("resources", iFlow.getChildObjects());
            parameters.put("length", iFlow.getChildObjects().size());

            // Returns the transformed document as bytes; the caller decides the file name and the
            // output stream.
            return XsltUtils.applyXsltToXml(xsltFile, xmlFile, parameters);
        } catch (IOException | TransformerException ex) {
            log.error("Error occurred while simplifying IFlow payload: " + ex.getMessage());
            throw new ApplicationException("Error occurred while simplifying IFlow payload: " + ex.getMessage(), ex);
        } finally {
            try {
                if (xmlFile != null) {
                    xmlFile.close();
                }
                if (xsltFile != null) {
                    xsltFile.close();
                }
            } catch (IOException ex) {
                throw new ApplicationException(ex);
            }
        }
    }

    /**
     * An inserted object (a new version) is linked to both the existing and the newly inserted
     * resources. An existing object is always linked to the inserted resources, but to the
     * existing ones only when rebuildLinksForcefully is set. Either object may be null, and its
     * half is then skipped. Example: inserted O2, existing O1, existing [r1], inserted [r2], no
     * rebuild, gives O2-r1, O2-r2 and O1-r2.
     */
    public void addLinksBetweenObjectsAndResources(
        TrackedObject insertedObject,
        TrackedObject existedObject,
        boolean rebuildLinksForcefully,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        boolean batchMode
    ) {
        if (insertedObject != null) {
            for (String existedResourceId : existedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(insertedObject.getId(), existedResourceId, batchMode);
            }
            for (String insertedResourceId : insertedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(insertedObject.getId(), insertedResourceId, batchMode);
            }
        }
        if (existedObject != null) {
            for (String insertedResourceId : insertedResourceIds) {
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(existedObject.getId(), insertedResourceId, batchMode);
            }
            if (rebuildLinksForcefully) {
                for (String existedResourceId : existedResourceIds) {
                    trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(existedObject.getId(), existedResourceId, batchMode);
                }
            }
        }
    }
}
