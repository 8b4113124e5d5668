package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.service.LicenseService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Objects may be linked to a ticket only when the organization holds a DevOps (or, for migration
 * tickets, migration) license for them.
 */
@Service
@RequiredArgsConstructor
public class TicketTrackedObjectsLicenseValidator {

    private final LicenseService licenseService;

    /**
     * All arguments go unchanged to the license service, so the license rules and any rejection of
     * unlicensed objects come from there.
     */
    public void validateTrackedObjectsLicense(List<TrackedObject> trackedObjects, TicketType ticketType, String landscapeId, String organizationId, boolean batchMode) {
        licenseService.validateDevOpsOrMigrationObjectLicense(trackedObjects, ticketType, landscapeId, organizationId, batchMode);
    }
}
