/*
 * Builds Cloud Integration iflow models for transport. create reads the source object's stored
 * archive and payload through BlobStoreEntryDao and collects the object's external resources
 * through TrackedObjectSearchService. It then records how those resources' names change from the
 * landscape's source item to the target item, and IFlowModelParser rewrites the iflow from that.
 * loadFromTargetSystem reads the stored model of an object that is already on the target, and the
 * public static enrich method accepts any pair of landscape items.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Builds Cloud Integration artifact models: the model an artifact will have on a target system
 * once transported, and the model it has there now.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiObjectModelFactory {

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Adds, for each external resource the artifact references, the name change from the
     * previous system to the target system; resources that keep their name are left out.
     */
    public static void enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList,
        List<TrackedObject> externalResourcesFromSourceObject,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem
    ) {
        // Types other than the three mapped by resourceTypeOf are skipped, and so are resources
        // whose name comes out the same on both items. For example, a script collection that maps
        // to X on the previous item and to Y on the target adds ("scriptcollection", X, Y).
        for (TrackedObject externalResource : externalResourcesFromSourceObject) {
            String resourceType = resourceTypeOf(externalResource.getObjectType());
            if (resourceType == null) {
                continue;
            }
            // Both names come from the same mapping rules of the landscape; the only difference
            // between the two calls is the landscape item.
            String oldTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                externalResource.getName(), prevLandscapeItem, externalResource.getObjectType(), landscape);
            String newTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                externalResource.getName(), targetLandscapeItem, externalResource.getObjectType(), landscape);
            if (!oldTechnicalName.equals(newTechnicalName)) {
                referenceResourcesReplacementInfoList.add(new ReferenceResourcesReplacementInfo(resourceType, oldTechnicalName, newTechnicalName));
            }
        }
    }

    /**
     * The iflow of the context's source object as it will be imported to the target landscape
     * item, with ids, URLs and resource references rewritten.
     */
    public CpiObjectModel create(TransportEntitiesContext transportEntitiesContext, String newTechnicalName, String newDisplayedName, boolean batchMode) {
        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();
        LandscapeItem targetLandscapeItem = transportEntitiesContext.getTargetLandscapeItem();
        // The archive is required. Without it no model can be built, and an ApplicationException
        // names the object.
        BlobStoreEntry archive = blobStoreEntryDao.getByIdAndOrganizationId(
            sourceTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(), sourceTrackedObject.getOrganizationId(), batchMode);
        if (archive == null) {
            throw new ApplicationException(String.format("Archive of %s is not stored", sourceTrackedObject.getName()));
        }
        IFlowModel iFlowModel = IFlowModel.create(sourceTrackedObject.getName(), archive.getDecompressedPayload());
        // The payload is optional. When it is missing, null is passed in place of the message flow
        // id to URL map.
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(sourceTrackedObject.getPayloadId(), sourceTrackedObject.getOrganizationId(), batchMode);
        // The sixth argument is true when the target is not the landscape's source item, and the
        // seventh is true for non-binary landscapes.
        IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
            false,
            sourceTrackedObject.getName(),
            newTechnicalName,
            newDisplayedName,
            TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
            !targetLandscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId()),
            !landscape.isBinary(),
            landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
            payload != null ? IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()) : null,
            targetLandscapeItem
        );
        // Only first-level children of the source object whose type is a CPI external resource
        // type are taken.
        List<TrackedObject> externalResources = trackedObjectSearchService.getChildObjects1stLevel(
                sourceTrackedObject.getAgentId(), sourceTrackedObject.getId(), sourceTrackedObject.getOrganizationId(), batchMode).stream()
            .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
            .collect(Collectors.toList());
        // The previous item passed here is the landscape's source item, so resource names are
        // mapped from the source system straight to the target.
        enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
            parameters.getReferenceResourcesReplacementInfoList(), externalResources, landscape, targetLandscapeItem, landscape.getSourceLandscapeItem());
        return IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, parameters);
    }

    /**
     * The stored model of the given target object; empty when the object is not on the target.
     */
    public Optional<CpiObjectModel> loadFromTargetSystem(TransportEntitiesContext transportEntitiesContext, TrackedObject targetTrackedObject, String targetObjectName) {
        // No target object, or no archive id, gives an empty result without a lookup. A stored id
        // whose archive is missing also gives an empty result, through Optional.ofNullable.
        if (targetTrackedObject == null || targetTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId() == null) {
            log.debug("{} has no stored model on {}", targetObjectName, transportEntitiesContext.getTargetAgent().getSystemId());
            return Optional.empty();
        }
        // This lookup always runs with batchMode false.
        BlobStoreEntry archive = blobStoreEntryDao.getByIdAndOrganizationId(
            targetTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(), targetTrackedObject.getOrganizationId(), false);
        return Optional.ofNullable(archive).map(entry -> IFlowModel.create(targetObjectName, entry.getDecompressedPayload()));
    }

    private static String resourceTypeOf(TrackedObjectType objectType) {
        // These strings are the resource types written into ReferenceResourcesReplacementInfo. Any
        // other type maps to null, which the caller skips.
        return switch (objectType) {
            case SCRIPT_COLLECTION -> "scriptcollection";
            case CPI_MESSAGE_MAPPING -> "messagemapping";
            case CPI_FUNCTION_LIBRARIES -> "functionlibraries";
            default -> null;
        };
    }
}
