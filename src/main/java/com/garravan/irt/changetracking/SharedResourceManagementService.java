/*
 * Manages shared resources among tracked objects. It can create one as a copy of an iFlow
 * resource, link further resources to it and list the iFlows that use it. It also records its PI
 * source id and writes its content into iFlow bundles on the tenant. Links go from parent to
 * child, so the iFlows using a shared resource are found by going down to its resources and then
 * up to their other parents. Both route-driven operations put a result object into a Hazelcast map
 * under the request id, once at the start and once when finished. Creation runs in a transaction
 * and rethrows failures; the tenant update records errors in its result instead of throwing.
 */
package com.garravan.irt.changetracking;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceRequest;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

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

    /**
     * Name of the distributed map that holds creation results by request id; whatever reads the
     * results must use the same name.
     */
    public static final String CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_RESULTS_MAP = "createOrAddSharedResourceToIFlowResultsMap";

    /**
     * Name of the distributed map that holds update results by request id.
     */
    public static final String UPDATE_SHARED_RESOURCE_RESULTS_MAP = "updateSharedResourceResultsMap";

    // Resources of an iFlow bundle (scripts, mappings, schemas, archives) live below this folder.
    private static final String BUNDLE_RESOURCES_FOLDER = "src/main/resources/";

    /**
     * Put in front of the new shared resource's name when the request asks for it, but never
     * twice.
     */
    private static final String SHARED_PREFIX = "shared_";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final CpiObjectService cpiObjectService;
    private final TrackedObjectsUtilsService trackedObjectsUtilsService;
    /**
     * Provides the two distributed result maps.
     */
    private final HazelcastInstance hazelcastInstance;
    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;

    /**
     * Goes down from the shared resource to its resources, then up to each resource's parents. For
     * example, S with resources R1 (parents S, F1) and R2 (parents S, F1, F2) yields F1 and F2,
     * each once. The search then keeps only current, non-deleted CPI_IFLOW objects, so older
     * versions and parents of other types drop out.
     */
    public List<TrackedObject> getRelatedIFlows(String sharedResourceId, String organizationId) {
        boolean batchMode = false;
        TrackedObject sharedResource = trackedObjectDao.getByIdAndOrganizationId(sharedResourceId, organizationId);
        // An id that belongs to an object which is not a shared resource is rejected the same way
        // as a missing one.
        if (sharedResource == null || !sharedResource.isSharedResource()) {
            throw new ApplicationException(String.format("Shared resource %s wasn't found", sharedResourceId));
        }
        List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
        // An empty id list is never passed to the link query.
        if (resourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Drops iFlows reached through several resources while keeping the order in which they
        // were first seen.
        Set<String> iFlowIds = new LinkedHashSet<>();
        for (TrackedObjectToTrackedObjectLink link : trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(resourceIds, batchMode)) {
            // The shared resource is itself a parent of every one of its resources and must not be
            // counted as an iFlow.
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
        // The unfinished result is put in the map before any work, so the request can be found at
        // once. Hazelcast keeps a serialized copy of the value, so the changes made below only
        // become visible through the second put in the finally block.
        IMap<String, CreateOrAddSharedResourceToIFlowResult> results = hazelcastInstance.getMap(CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_RESULTS_MAP);
        CreateOrAddSharedResourceToIFlowResult result = new CreateOrAddSharedResourceToIFlowResult();
        result.setRequestId(requestId);
        result.setOrganizationId(organizationId);
        results.put(requestId, result);
        try {
            TrackedObject resource = trackedObjectDao.getByIdAndOrganizationId(request.getResourceId(), organizationId, batchMode);
            // A missing object and an object whose type is not an iFlow resource type produce the
            // same error.
            if (resource == null || !TrackedObjectType.getCpiIFlowResourceTypes().contains(resource.getObjectType())) {
                throw new ApplicationException(String.format("iFlow resource %s wasn't found", request.getResourceId()));
            }
            TrackedObject sharedResource;
            // If both flags are set, creation wins and the add branch is not run.
            if (request.isCreateNewResource()) {
                sharedResource = createSharedResource(resource, request, batchMode);
                result.getProgressLogs().add(String.format("Shared resource %s was created from resource %s", sharedResource.getName(), resource.getName()));
            } else if (request.isAddToExistedResource()) {
                sharedResource = trackedObjectDao.getByIdAndOrganizationId(request.getSharedResourceId(), organizationId, batchMode);
                if (sharedResource == null || !sharedResource.isSharedResource()) {
                    throw new ApplicationException(String.format("Shared resource %s wasn't found", request.getSharedResourceId()));
                }
                // Makes the shared resource a parent of the resource, so the resource's iFlow is
                // then returned by getRelatedIFlows.
                trackedObjectsUtilsService.addLinkBetweenParentObjectAndChildObject(sharedResource.getId(), resource.getId(), batchMode);
                result.getProgressLogs().add(String.format("Resource %s was added to shared resource %s", resource.getName(), sharedResource.getName()));
                // Synchronizing is optional and only happens when a resource is added to an
                // existing shared resource.
                if (request.isSynchronizeSharedResource()) {
                    cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, batchMode);
                    result.getProgressLogs().add(String.format("Shared resource %s was synchronized with its resources", sharedResource.getName()));
                }
            } else {
                throw new ApplicationException("Neither creation of a shared resource nor addition to an existing one was requested");
            }
            // The shared resource id is set only on success.
            result.setSharedResourceId(sharedResource.getId());
        } catch (Exception ex) {
            log.error("Creation or addition of shared resource for resource {} failed", request.getResourceId(), ex);
            result.setFailed(true);
            result.setErrorMessage(ExceptionUtils.getRootCauseMessage(ex));
            // ApplicationException passes through unchanged; any other exception is wrapped with
            // the root cause text. Because the thrown exception is unchecked, the transaction
            // rolls back, while the map entry still records the failure.
            throw ex instanceof ApplicationException applicationException ? applicationException : new ApplicationException(result.getErrorMessage(), ex);
        } finally {
            // Finished is set on success and on failure alike.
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

    /**
     * The new object's type is the resource's type name with SHARED_ in front, e.g. X becomes
     * SHARED_X; valueOf throws IllegalArgumentException if no such constant exists. The payload is
     * copied under a new id, so the shared resource and its origin resource own separate blobs.
     * The link to the origin resource is added only after the shared object is inserted.
     */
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
        // Name examples: with a blank new name and a resource named map.xsl, the name is map.xsl,
        // or shared_map.xsl with the prefix. With the new name common and automatic extension on,
        // it becomes common.xsl. A name that already has an extension is never extended.
        if (request.isDefineExtensionAutomatically() && FilenameUtils.getExtension(name).isEmpty()) {
            String extension = FilenameUtils.getExtension(resource.getName());
            name = extension.isEmpty() ? name : name + "." + extension;
        }
        return request.isUseSharedPrefix() && !name.startsWith(SHARED_PREFIX) ? SHARED_PREFIX + name : name;
    }

    /**
     * Writes the shared resource content into the given iFlows on the tenant: in each iFlow bundle
     * the file of its resource linked to the shared resource is replaced. The tracked objects
     * follow with the next synchronization. An iFlow that fails is reported and the others go on.
     */
    public void updateSharedResource(
        @Header("updateSharedResourceRequest") UpdateSharedResourceRequest request,
        @Header("agentId") String agentId,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("batchMode") boolean batchMode
    ) {
        IMap<String, UpdateSharedResourceResult> results = hazelcastInstance.getMap(UPDATE_SHARED_RESOURCE_RESULTS_MAP);
        UpdateSharedResourceResult result = new UpdateSharedResourceResult();
        result.setRequestId(requestId);
        result.setOrganizationId(organizationId);
        results.put(requestId, result);
        // Collects error texts from failed iFlows and from failures of the whole run; a non-empty
        // list marks the result failed, with the texts joined by "; ".
        List<String> errors = new ArrayList<>();
        try {
            TrackedObject sharedResource = trackedObjectDao.getByIdAndOrganizationId(request.getSharedResourceId(), organizationId, batchMode);
            if (sharedResource == null || !sharedResource.isSharedResource()) {
                throw new ApplicationException(String.format("Shared resource %s wasn't found", request.getSharedResourceId()));
            }
            BlobStoreEntry sharedResourcePayload = blobStoreEntryDao.getByIdAndOrganizationId(sharedResource.getPayloadId(), organizationId, batchMode);
            if (sharedResourcePayload == null) {
                throw new ApplicationException(String.format("Cannot find payload by id %s", sharedResource.getPayloadId()));
            }
            // Decompressed once and written unchanged into every iFlow bundle.
            sharedResourcePayload.decompress();
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
            // One request context, built from the agent, is reused for every tenant call.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
            List<String> resourceIds = trackedObjectDao.getAllChildLinksByObjectId(sharedResource.getId(), batchMode);
            List<TrackedObjectToTrackedObjectLink> iFlowToResourceLinks = resourceIds.isEmpty()
                ? new ArrayList<>()
                : trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(resourceIds, batchMode);
            // Each iFlow has its own try block, so one failure is recorded and the remaining
            // iFlows still run.
            for (String iFlowId : request.getIntegrationFlowIds()) {
                try {
                    TrackedObject iFlow = trackedObjectDao.getByIdAndOrganizationId(iFlowId, organizationId, batchMode);
                    // The iFlow must be a parent of one of the shared resource's resources; if it
                    // is a parent of several, the first link found is used.
                    String resourceId = iFlowToResourceLinks.stream()
                        .filter(link -> iFlowId.equals(link.getParentId()))
                        .map(TrackedObjectToTrackedObjectLink::getChildId)
                        .findFirst()
                        .orElseThrow(() -> new ApplicationException(String.format("iFlow %s has no resource of shared resource %s", iFlowId, sharedResource.getName())));
                    TrackedObject resource = trackedObjectDao.getByIdAndOrganizationId(resourceId, organizationId, batchMode);
                    TrackedObject.AdditionalData iFlowData = iFlow.getDeserializedAdditionalData();
                    // Downloads the current bundle, swaps the resource file and uploads it,
                    // passing back the iFlow's stored name, description and package.
                    byte[] bundledModel = cpiIntegrationFlowClient.downloadIFlow(requestContext, iFlowData.getPackageExternalId(), iFlow.getExternalId());
                    cpiIntegrationFlowClient.updateArtifact(requestContext, UpdateIFlowRequest.builder()
                        .id(iFlow.getExternalId())
                        .name(iFlow.getName())
                        .description(iFlowData.getArtifactDescription())
                        .packageExternalId(iFlowData.getPackageExternalId())
                        .packageTechnicalName(iFlowData.getPackageTechnicalName())
                        .bundledModel(replaceBundleResource(bundledModel, resource.getDeserializedAdditionalData().getFileName(), sharedResourcePayload.getPayload()))
                        .build());
                    result.getUpdatedIntegrationFlowIds().add(iFlowId);
                    result.getProgressLogs().add(String.format("iFlow %s was updated with shared resource %s", iFlow.getName(), sharedResource.getName()));
                } catch (Exception ex) {
                    log.warn("iFlow {} couldn't be updated with shared resource {}", iFlowId, request.getSharedResourceId(), ex);
                    // Recorded as the iFlow id, then a colon and the root cause text.
                    errors.add(String.format("%s: %s", iFlowId, ExceptionUtils.getRootCauseMessage(ex)));
                }
            }
        } catch (Exception ex) {
            log.error("Updating iFlows with shared resource {} failed", request.getSharedResourceId(), ex);
            // Failures before the loop, such as a missing shared resource, payload or agent, end
            // up here; iFlows already updated stay in the updated list.
            errors.add(ExceptionUtils.getRootCauseMessage(ex));
        } finally {
            result.setFailed(!errors.isEmpty());
            result.setErrorMessage(errors.isEmpty() ? null : String.join("; ", errors));
            result.setFinished(true);
            results.put(requestId, result);
        }
    }

    /**
     * The resource file is found by its name, with or without extension, below the resources
     * folder of the bundle.
     */
    private static byte[] replaceBundleResource(byte[] bundledModel, String resourceName, byte[] content) throws IOException {
        // Copies every zip entry into a new archive and replaces the content of each matching
        // file. A match must be a file below the resources folder whose name or base name equals
        // the resource name; map matches .../map.xsl, and map.xsl matches only that exact name.
        // Every matching entry is replaced, not only the first. Only entry names are carried over,
        // so other entry attributes take default values.
        boolean replaced = false;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (ZipInputStream zipInput = new ZipInputStream(new ByteArrayInputStream(bundledModel));
             ZipOutputStream zipOutput = new ZipOutputStream(output)) {
            for (ZipEntry entry = zipInput.getNextEntry(); entry != null; entry = zipInput.getNextEntry()) {
                String fileName = FilenameUtils.getName(entry.getName());
                boolean isResource = !entry.isDirectory() && entry.getName().startsWith(BUNDLE_RESOURCES_FOLDER)
                    && (fileName.equals(resourceName) || FilenameUtils.getBaseName(fileName).equals(resourceName));
                zipOutput.putNextEntry(new ZipEntry(entry.getName()));
                // For a replaced entry the old bytes are never read; the next getNextEntry call
                // skips past them.
                zipOutput.write(isResource ? content : zipInput.readAllBytes());
                zipOutput.closeEntry();
                replaced |= isResource;
            }
        }
        // Checked after both streams are closed; if nothing matched, the rebuilt archive is
        // discarded and an error is thrown.
        if (!replaced) {
            throw new ApplicationException(String.format("Resource %s wasn't found in the iFlow bundle", resourceName));
        }
        return output.toByteArray();
    }
}
