package com.garravan.irt.devops.pitocpimigration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.DualStackData;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads integrated configurations of PI objects as stored with their tracked objects, in XML or
 * JSON.
 */
@Service
@RequiredArgsConstructor
public class MigrationUtilsService {

    private static final ObjectMapper XML_MAPPER = new XmlMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final DualStackMigrationService dualStackMigrationService;

    public CommonIntegratedConfiguration getCommonIntegratedConfiguration(String payloadId, boolean batchMode) {
        byte[] payload = blobStoreEntryDao.getById(payloadId, batchMode).getDecompressedPayload();
        boolean xml = new String(payload, 0, Math.min(payload.length, 64), StandardCharsets.UTF_8).trim().startsWith("<");
        try {
            return new CommonIntegratedConfiguration((xml ? XML_MAPPER : JSON_MAPPER).readValue(payload, IntegratedConfiguration750.class));
        } catch (IOException ex) {
            throw new ApplicationException("Can't read integrated configuration: " + ex.getMessage(), ex);
        }
    }

    /**
     * The configuration as the migration saw it: that of the ICO, or the one made of the dual
     * stack objects of a receiver determination.
     */
    public IntegratedConfiguration750 getIntegratedConfiguration(String piIntegrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(piIntegrationObjectId, organizationId, false);
        if (integrationObject.getObjectType() == IntegrationObjectType.RECEIVER_DETERMINATION) {
            DualStackData dualStackData = dualStackMigrationService.collectDualStackData(piIntegrationObjectId, organizationId, false);
            return dualStackMigrationService.prepareIntegratedConfiguration(
                integrationObject.getProIntegrationObjectData(), dualStackData, dualStackData.getSenderAgreement(), organizationId, false
            );
        }
        TrackedObject trackedObject = trackedObjectDao.getById(
            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(), false
        );
        return getCommonIntegratedConfiguration(trackedObject.getPayloadId(), false).getIntegratedConfiguration750();
    }
}
