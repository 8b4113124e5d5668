/*
 * Helpers for tracked objects of integration content. They build an unsaved, compressed blob entry
 * for a distribution config payload, add a parent–child link only when it does not yet exist, and
 * collect the iflow tracked objects that belong to an integration object.
 * initCpiIflowConfiguration chains the other lookups in order. It maps each iflow id to a hashed
 * configuration external id, loads the configuration objects by those ids, fetches all their
 * payloads in one blob query, and then attaches each configuration object and its parsed external
 * configurations to the iflow. No state is kept between calls beyond the injected DAOs and parser.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationParser;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
@Slf4j
public class TrackedObjectsUtilsService implements TrackedObjectsUtilsServiceFacade {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final IFlowConfigurationParser iflowConfigurationParser;

    @Override
    public BlobStoreEntry createBlobStoreEntryForCpiIFlowDistributionConfig(CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel,
                                                                            TrackedObject cpiIFlowDistributionConfig,
                                                                            String organizationId) throws IOException {
        // The entry is only built here and never stored; the caller has to persist it. The payload
        // bytes come from the model, and the tracked object only supplies the name.
        byte[] payload = CpiIFlowDistributionConfig.getPayloadFromCpiIFlowDistributionConfig(cpiIFlowDistributionConfigModel);

        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // compress is called after setPayload so that it works on the bytes just set.
        payloadEntry.compress();
        payloadEntry.setCreationDate(new Date());
        payloadEntry.getDeserializedAdditionalData().setName(cpiIFlowDistributionConfig.getName());
        payloadEntry.getDeserializedAdditionalData().setExtension("json");
        // Called last, after the name and extension are set on the deserialized additional data,
        // so that both values end up in the serialized form.
        payloadEntry.serializeAdditionalData();
        return payloadEntry;
    }

    @Override
    public void addLinkBetweenParentObjectAndChildObject(String parentId, String childId, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setChildId(childId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());

        // Check then insert: a second call with the same parent and child adds no new link once
        // the first one is found by isLinkToTrackedObjectExists.
        if (!trackedObjectDao.isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink, batchMode)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        }
    }

    /**
     * There are three cases. A CHAIN is searched by the technical names of its iflows. EVENT_MESH
     * returns an empty map. Any other type loads the single tracked object whose id is stored in
     * the CPI data. The map is keyed by tracked object name, so in the CHAIN case a later result
     * with the same name replaces an earlier one.
     */
    @Override
    public Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode) {

        CpiIntegrationObjectData cpiIntegrationObjectData = integrationObject.getCpiIntegrationObjectData();
        Map<String, TrackedObject> trackedObjectsMap = new HashMap<>();

        if (integrationObject.getObjectType() == IntegrationObjectType.CHAIN) {

            // Runs before the search, so an incomplete chain fails without any query being made.
            integrationObject.throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain();

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(integrationObject.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(integrationObject.getAgentId());
            trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
            trackedObjectSearchCriteria.setObjectNames(integrationObject.getCpiIntegrationObjectData().getIflowChainTechnicalNames());
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);

            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                trackedObjectsMap.put(trackedObject.getName(), trackedObject);
            }
        } else {
            if (integrationObject.getObjectType() != IntegrationObjectType.EVENT_MESH) {
                TrackedObject iflowTrackedObject = trackedObjectDao.getByIdAndOrganizationId(
                    cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), integrationObject.getOrganizationId(), batchMode
                );

                trackedObjectsMap.put(iflowTrackedObject.getName(), iflowTrackedObject);
            }
        }
        return trackedObjectsMap;
    }

    /**
     * The value for each iflow is a hash of its name plus the CPI_IFLOW_CONFIGURATION type string,
     * which is the external id that getIFlowConfigurationsMap searches for. Collectors.toMap
     * rejects duplicate keys, so each iflow id must appear only once in cpiIFlows.
     */
    @Override
    public Map<String, String> getIFlowTrackedObjectIdToIFlowConfigurationExternalId(List<TrackedObject> cpiIFlows) {
        return cpiIFlows.stream()
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    trackedObject ->
                        HashBuilder.init()
                            .append(trackedObject.getName())
                            .append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString())
                            .build()
                )
            );
    }

    /**
     * The result is keyed by external id, not by iflow id. Callers go from an iflow id to its
     * configuration through the map passed in here. toMap throws if two found objects share an
     * external id.
     */
    @Override
    public Map<String, TrackedObject> getIFlowConfigurationsMap(Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId,
                                                        String agentId,
                                                        String organizationId,
                                                        boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setExternalIds(new ArrayList<>(iflowTrackedObjectIdToIflowConfigurationExternalId.values()));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .collect(
                Collectors.toMap(
                    TrackedObject::getExternalId,
                    Function.identity()
                )
            );
    }

    @Override
    public void initCpiIflowConfiguration(List<TrackedObject> cpiIFlows,
                                       String agentId,
                                       String organizationId,
                                       boolean batchMode) {
        Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId = getIFlowTrackedObjectIdToIFlowConfigurationExternalId(cpiIFlows);
        Map<String, TrackedObject> iflowConfigurationsMap = getIFlowConfigurationsMap(
            iflowTrackedObjectIdToIflowConfigurationExternalId,
            agentId,
            organizationId,
            batchMode
        );
        // A single blob query covers the payload ids of every configuration found. It is limited
        // to TRACKED_OBJECT_PAYLOAD entries, and payloads come back already decompressed, keyed by
        // blob entry id.
        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD.name());
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(
            Utils.getValuesList(
                iflowConfigurationsMap.values(),
                TrackedObject::getPayloadId
            )
        );
        Map<String, byte[]> payloadIdToPayload = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria)
            .stream()
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    BlobStoreEntry::getDecompressedPayload
                )
            );
        // Each iflow goes from its id to the external id E, then to configuration object C, then
        // through C's payload id to the bytes, which are parsed. If C is missing, the iflow is
        // left unchanged. If only the payload is missing, C is still set but no external
        // configuration list is set.
        for (TrackedObject cpiIFlow : cpiIFlows) {
            String iflowConfigurationExternalId = iflowTrackedObjectIdToIflowConfigurationExternalId.get(cpiIFlow.getId());
            TrackedObject iflowConfigurationTrackedObject = iflowConfigurationsMap.get(iflowConfigurationExternalId);
            if (iflowConfigurationTrackedObject == null) {
                continue;
            }
            cpiIFlow.setIflowConfigurationTrackedObject(iflowConfigurationTrackedObject);

            byte[] payload = payloadIdToPayload.get(iflowConfigurationTrackedObject.getPayloadId());
            if (payload == null) {
                continue;
            }
            List<CpiExternalConfiguration> cpiExternalConfigurations = iflowConfigurationParser.parse(payload);
            cpiIFlow.setIflowCpiExternalConfigurationList(cpiExternalConfigurations);
        }
    }

}
