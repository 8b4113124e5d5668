/*
 * Base for migration services, giving subclasses shared lookup services and three licence
 * validations. Every helper calls the migration licence end-date check first and then the object
 * licence check for TicketType.MIGRATION, passing batchMode through to both. The helpers differ
 * only in how they reach the tracked object: by integration object id, by tracked object id, or
 * with the tracked object itself.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.LicenseService;

import java.util.List;

/**
 * Licence checks that a migration passes before it builds iFlows: the migration licence must be
 * valid and the migrated PI object must carry a migration object licence.
 */
public abstract class AbstractMigrationService {

    protected final IntegrationObjectSearchService integrationObjectSearchService;
    protected final TrackedObjectSearchService trackedObjectSearchService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final LicenseService licenseService;

    /**
     * Protected, so only subclasses construct it; all four dependencies are kept as given.
     */
    protected AbstractMigrationService(
        IntegrationObjectSearchService integrationObjectSearchService,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectDao trackedObjectDao,
        LicenseService licenseService
    ) {
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectDao = trackedObjectDao;
        this.licenseService = licenseService;
    }

    protected void validateLicenseByIntegrationObjectId(String integrationObjectId, String organizationId, boolean batchMode) {
        // The integration object's additional data supplies the tracked object id, which the next
        // call validates.
        IntegrationObject integrationObject = integrationObjectSearchService.getIntegrationObjectById(integrationObjectId, organizationId, batchMode);
        validateLicenseByTrackedObjectId(
            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(), organizationId, batchMode
        );
    }

    protected void validateLicenseByTrackedObjectId(String trackedObjectId, String organizationId, boolean batchMode) {
        licenseService.validatePiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        // List.of rejects null, so a null tracked object id throws NullPointerException here
        // before the licence service is called.
        licenseService.validateDevOpsOrMigrationObjectLicenseByObjectIds(List.of(trackedObjectId), TicketType.MIGRATION, null, organizationId, batchMode);
    }

    protected void validateLicenseForB2BScenarioProfile(TrackedObject operationMappingTrackedObject, String organizationId, boolean batchMode) {
        licenseService.validatePiToCpiMigrationLicenseEndDate(organizationId, batchMode);
        // Takes the tracked object itself, so the operation mapping of a B2B scenario needs no
        // lookup by id.
        licenseService.validateDevOpsOrMigrationObjectLicense(List.of(operationMappingTrackedObject), TicketType.MIGRATION, null, organizationId, batchMode);
    }
}
