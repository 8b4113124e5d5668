/*
 * Resolves the integrated configuration of a PI object from stored data. The usual path
 * deserializes the decompressed blob payload of the object's tracked object. A receiver
 * determination instead has its configuration assembled by DualStackMigrationService from
 * collected dual stack data and its sender agreement.
 */
package com.garravan.irt.devops.pitocpimigration;

import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads integrated configurations of PI objects as stored with their tracked objects, in XML or
 * JSON.
 */
@Service
@RequiredArgsConstructor
public class MigrationUtilsService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final DualStackMigrationService dualStackMigrationService;

    public CommonIntegratedConfiguration getCommonIntegratedConfiguration(String payloadId, boolean batchMode) {
        // batchMode is passed through to the blob lookup, and the payload is decompressed before
        // it is deserialized.
        byte[] payload = blobStoreEntryDao.getById(payloadId, batchMode).getDecompressedPayload();
        return new CommonIntegratedConfiguration(IntegrationDirectoryUtils.deserializeIntegratedConfiguration(payload));
    }

    /**
     * The configuration as the migration saw it: that of the ICO, or the one made of the dual
     * stack objects of a receiver determination.
     */
    public IntegratedConfiguration750 getIntegratedConfiguration(String piIntegrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(piIntegrationObjectId, organizationId, false);
        // Receiver determinations take the dual stack path and return early; every other object
        // type is read from its tracked object's payload.
        if (integrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
            DualStackData dualStackData = dualStackMigrationService.collectDualStackData(piIntegrationObjectId, organizationId, false);
            return dualStackMigrationService.prepareIntegratedConfiguration(
                integrationObject.getProIntegrationObjectData(), dualStackData, dualStackData.getSenderAgreement(), organizationId, false
            );
        }
        // The tracked object id comes from the PI object's deserialized additional data, and the
        // tracked object is fetched by that id alone.
        TrackedObject trackedObject = trackedObjectDao.getById(
            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(), false
        );
        // The payload is read in non-batch mode, and only its IntegratedConfiguration750 form is
        // returned.
        return getCommonIntegratedConfiguration(trackedObject.getPayloadId(), false).getIntegratedConfiguration750();
    }
}
