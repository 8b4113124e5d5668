/*
 * Holds the shared data access and helpers that transport services use to prepare and carry out a
 * rollback. When importing, saveTargetObjectIdThatWillBeUsedDuringRollingBack records which
 * target-side object holds the state before import. When reverting, the payload getters use that
 * recorded id to load the old object's stored payload. The stored payload can be loaded
 * compressed-then-decompressed or raw. Subclasses get all dependencies through the generated
 * constructor.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
@RequiredArgsConstructor
public abstract class AbstractTransportService {

    protected final TicketMapper ticketMapper;
    protected final TrackedObjectsMapper trackedObjectsMapper;
    protected final BlobStoreEntryMapper blobStoreEntryMapper;
    protected final TransportConfigurationMapper transportConfigurationMapper;
    protected final AgentMapper agentMapper;
    protected final LandscapeService landscapeService;
    protected final ObjectMapper jsonObjectMapper;
    protected final TrackedObjectDao trackedObjectDao;
    protected final TransportDao transportDao;
    protected final TicketDao ticketDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;
    protected final AgentDao agentDao;

    /**
     * Must run before the import changes the target object, since the id it records is what the
     * revert getters later use to find the old state.
     */
    public void saveTargetObjectIdThatWillBeUsedDuringRollingBack(
        TransportItem targetTransportItem,
        Agent targetAgent,
        String objectName,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        // Only the latest, non-deleted objects within the agent's organization are searched,
        // matching the given name, agent and single type.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                .objectNames(Collections.singletonList(objectName))
                .agentId(targetAgent.getId())
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode);
        // Having no prior object on the target is an error here rather than a case with no
        // rollback state.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(
                format(
                    "Cannot find tracked object with name %s and with type %s on target system",
                    objectName,
                    objectType.getTitle()
                )
            );
        }
        // When several objects match, the first one returned is taken. Serializing afterwards
        // writes the changed deserialized data back into the item, so the recorded id is kept with
        // it.
        targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(trackedObjects.get(0).getId());
        targetTransportItem.serializeAdditionalData();
    }

    /**
     * Returns null when no pre-import object id was recorded, which means there is nothing to
     * revert to. Otherwise the fetcher chooses which of the reverting object's payload ids to
     * load, and the payload is returned decompressed.
     */
    protected byte[] getPayloadOfObjectThatBeingRevertedIfItExists(
        Function<TrackedObject, String> payloadIdFetcher,
        TransportItem transportItem,
        boolean batchMode
    ) throws IOException {
        byte[] payload = null;
        if (isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
            payload = getPayloadById(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
        }

        return payload;
    }

    /**
     * Same check and lookup as the method above, but the payload bytes are returned exactly as
     * stored, with no decompression and no IOException.
     */
    protected byte[] getPayloadWithoutCompressionThatBeingRevertedIfItExists(
        Function<TrackedObject, String> payloadIdFetcher,
        TransportItem transportItem,
        boolean batchMode
    ) {
        byte[] payload = null;
        if (isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
            payload = getPayloadByIdWithoutCompression(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
        }

        return payload;
    }

    /**
     * The lookup is scoped to the organization, so an id that belongs to another organization is
     * treated as missing and throws.
     */
    protected byte[] getPayloadByIdWithoutCompression(String organizationId, String payloadId, boolean batchMode) {
        BlobStoreEntry blobStoreEntry =
            blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(format("Cannot find payload by id %s", payloadId));
        }

        return blobStoreEntry.getPayload();
    }

    protected byte[] getPayloadById(String organizationId, String payloadId, boolean batchMode) throws IOException {
        BlobStoreEntry blobStoreEntry =
            blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(format("Cannot find payload by id %s", payloadId));
        }

        // Decompression happens in place on the entry before its payload is read, and it can throw
        // IOException.
        blobStoreEntry.decompress();

        return blobStoreEntry.getPayload();
    }
}
