/*
 * Copies each missing-licence item field by field into a request DTO and sends the whole list to
 * LicensePersistenceService in a single call for the organization.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.dto.license.RequestObjectLicenseDto;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Sends the licences that a check found missing to the licence server as a request, when the
 * organization has switched automated licensing on. The check itself still fails until the
 * server has signed them.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AutolicensingService {

    private final LicensePersistenceService licensePersistenceService;

    /**
     * An empty list still results in a call, with an empty request list. The size in the debug log
     * is read before the loop.
     */
    public void requestObjectLicenses(List<MissingObjectLicenseItem> missingObjectLicenseItems, String organizationId) {
        log.debug("#requestObjectLicenses: {} items, organizationId={}", missingObjectLicenseItems.size(), organizationId);
        List<RequestObjectLicenseDto> requestObjectLicenseDtoList = new ArrayList<>();
        // The items keep their order, and duplicate items are not merged, so each one becomes its
        // own request entry.
        for (MissingObjectLicenseItem missingObjectLicenseItem : missingObjectLicenseItems) {
            RequestObjectLicenseDto requestObjectLicenseDto = new RequestObjectLicenseDto();
            requestObjectLicenseDto.setSystemId(missingObjectLicenseItem.getSystemId());
            requestObjectLicenseDto.setObjectName(missingObjectLicenseItem.getObjectName());
            requestObjectLicenseDto.setObjectType(missingObjectLicenseItem.getObjectType());
            requestObjectLicenseDto.setTesting(missingObjectLicenseItem.isTesting());
            requestObjectLicenseDto.setDevOps(missingObjectLicenseItem.isDevOps());
            requestObjectLicenseDto.setMigration(missingObjectLicenseItem.isMigration());
            requestObjectLicenseDtoList.add(requestObjectLicenseDto);
        }
        // All entries go out together, so the persistence service receives the whole batch at once
        // rather than one entry at a time.
        licensePersistenceService.requestObjectLicenses(requestObjectLicenseDtoList, organizationId);
    }
}
