package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A shared resource is the parent of the iFlow resources that share its content; the iFlows
 * using it are the parents of those resources.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedResourceManagementService implements SharedResourceManagementServiceFacade {

    public static final String CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_RESULTS_MAP = "createOrAddSharedResourceToIFlowResultsMap";

    private static final String SHARED_PREFIX = "shared_";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    private final HazelcastInstance hazelcastInstance;

    public List<TrackedObject> getRelatedIFlows(String sharedResourceId, String organizationId) {
        boolean batchMode = false;
        TrackedObject sharedResource = trackedObjectDao.getByIdAndOrganizationId(sharedResourceId, organizationId);
        if (sharedResource == null || !sharedResource.isSharedResource()) {
            throw new ApplicationException(String.format("Shared resource %s wasn't found", sharedResourceId));
        }
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
        if (resourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> iFlowIds = new LinkedHashSet<>();
        for (TrackedObjectToTrackedObjectLink link : trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(resourceIds, batchMode)) {
            if (!sharedResource.getId().equals(link.getParentId())) {
                iFlowIds.add(link.getParentId());
            }
        }
        if (iFlowIds.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setTrackedObjectIds(new ArrayList<>(iFlowIds));
        searchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        searchCriteria.setIsLastObjects(true);
        searchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
    }

    /**
     * Either makes the iFlow resource the origin of a new shared resource or links it to an
     * existing one. The outcome is kept in the results map under the request id for the UI; a
     * failure is also thrown to the caller of the route.
     */
    @Transactional
    public void createOrAddSharedResourceToIFlow(
        @Header("createOrAddSharedResourceToIFlowRequest") CreateOrAddSharedResourceToIFlowRequest request,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("productLicense") ProductLicense productLicense,
        @Header("batchMode") boolean batchMode
    ) {
        IMap<String, CreateOrAddSharedResourceToIFlowResult> results = hazelcastInstance.getMap(CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_RESULTS_MAP);
        CreateOrAddSharedResourceToIFlowResult result = new CreateOrAddSharedResourceToIFlowResult();
        result.setRequestId(requestId);
        result.setOrganizationId(organizationId);
        results.put(requestId, result);
        try {
            TrackedObject resource = trackedObjectDao.getByIdAndOrganizationId(request.getResourceId(), organizationId, batchMode);
            if (resource == null || !TrackedObjectType.getCpiIFlowResourceTypes().contains(resource.getObjectType())) {
                throw new ApplicationException(String.format("iFlow resource %s wasn't found", request.getResourceId()));
            }
            TrackedObject sharedResource;
            if (request.isCreateNewResource()) {
                sharedResource = createSharedResource(resource, request, batchMode);
                result.getProgressLogs().add(String.format("Shared resource %s was created from resource %s", sharedResource.getName(), resource.getName()));
            } else if (request.isAddToExistedResource()) {
                sharedResource = trackedObjectDao.getByIdAndOrganizationId(request.getSharedResourceId(), organizationId, batchMode);
                if (sharedResource == null || !sharedResource.isSharedResource()) {
                    throw new ApplicationException(String.format("Shared resource %s wasn't found", request.getSharedResourceId()));
                }
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), batchMode);
                result.getProgressLogs().add(String.format("Resource %s was added to shared resource %s", resource.getName(), sharedResource.getName()));
                if (request.isSynchronizeSharedResource()) {
                    cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, batchMode);
                    result.getProgressLogs().add(String.format("Shared resource %s was synchronized with its resources", sharedResource.getName()));
                }
            } else {
                throw new ApplicationException("Neither creation of a shared resource nor addition to an existing one was requested");
            }
            result.setSharedResourceId(sharedResource.getId());
        } catch (Exception ex) {
            log.error("Creation or addition of shared resource for resource {} failed", request.getResourceId(), ex);
            result.setFailed(true);
            result.setErrorMessage(ExceptionUtils.getRootCauseMessage(ex));
            throw ex instanceof ApplicationException applicationException ? applicationException : new ApplicationException(result.getErrorMessage(), ex);
        } finally {
            result.setFinished(true);
            results.put(requestId, result);
        }
    }

    @Override
    public void updateSourcePiTrackedObjectIdOfSharedResource(String sharedResourceGroupId, String sourcePiTrackedObjectId, String organizationId) {
        TrackedObjectSearchCriteria searchCriteria = new TrackedObjectSearchCriteria(organizationId);
        searchCriteria.setGroupIds(Collections.singletonList(sharedResourceGroupId));
        searchCriteria.setObjectTypes(TrackedObjectType.getCpiSharedResourceTypes());
        searchCriteria.setIsLastObjects(true);
        for (TrackedObject sharedResource : trackedObjectDao.searchByCriteria(searchCriteria, false)) {
            sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(sourcePiTrackedObjectId);
            sharedResource.serializeAdditionalData();
            trackedObjectDao.update(sharedResource, false);
        }
    }

    private TrackedObject createSharedResource(TrackedObject resource, CreateOrAddSharedResourceToIFlowRequest request, boolean batchMode) throws Exception {
        BlobStoreEntry resourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(resource.getPayloadId(), resource.getOrganizationId(), batchMode);
        if (resourcePayload == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", resource.getPayloadId()));
        }
        TrackedObject sharedResource = cpiObjectService.createSharedResourceTrackedObjectFromResource(
            resource,
            TrackedObjectType.valueOf("SHARED_" + resource.getObjectType().name()),
            buildSharedResourceName(resource, request),
            "SYSTEM"
        );
        BlobStoreEntry sharedResourcePayload = BlobStoreEntry.copyBlobStoreEntry(resourcePayload);
        sharedResourcePayload.setId(UUID.randomUUID().toString());
        blobStoreEntryDao.insert(sharedResourcePayload, batchMode);
        sharedResource.setPayloadId(sharedResourcePayload.getId());
        sharedResource.getDeserializedAdditionalData().setSourcePiTrackedObjectId(request.getSourcePiTrackedObjectId());
        sharedResource.serializeAdditionalData();
        trackedObjectDao.insert(sharedResource, batchMode);
        trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), batchMode);
        return sharedResource;
    }

    private static String buildSharedResourceName(TrackedObject resource, CreateOrAddSharedResourceToIFlowRequest request) {
        String name = StringUtils.defaultIfBlank(request.getNewResourceName(), resource.getName());
        if (request.isDefineExtensionAutomatically() && FilenameUtils.getExtension(name).isEmpty()) {
            String extension = FilenameUtils.getExtension(resource.getName());
            name = extension.isEmpty() ? name : name + "." + extension;
        }
        return request.isUseSharedPrefix() && !name.startsWith(SHARED_PREFIX) ? SHARED_PREFIX + name : name;
    }
}
