/*
 * Fills in the iFlow name prefixes and the profile type of a check request from the settings
 * stored on CPI objects that earlier migrations made from the same PI object. Values the request
 * already has are kept. It first searches the chains and iFlows of the CPI agent. It then takes
 * the first one whose additional data lists the PI object id and has a technical prefix. Finally,
 * prefixes that are still missing are taken from the PI object title.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * A PI object migrated before keeps its settings on the CPI iFlows made of it (name prefixes,
 * profile); a new check starts from them unless the request sets its own.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationSettingsService {

    private final IntegrationObjectSearchService integrationObjectSearchService;

    public void enrichMigrationCheckRequestWithStoreMigrationSettings(
        MigrationCheckRequest migrationCheckRequest,
        ProIntegrationObjectData proIntegrationObjectData,
        boolean batchMode
    ) {
        List<IntegrationObject> cpiIntegrationObjects = new ArrayList<>();
        // Chains are searched before iFlows, so when both carry settings for this PI object, the
        // chain wins.
        for (IntegrationObjectType objectType : List.of(IntegrationObjectType.CHAIN, IntegrationObjectType.IFLOW)) {
            IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(migrationCheckRequest.getOrganizationId());
            criteria.setAgentId(migrationCheckRequest.getCpiAgentId());
            criteria.setObjectType(objectType);
            // The object data is loaded, because the stream below reads
            // getCpiIntegrationObjectData from every result; deleted objects are left out.
            criteria.setInitObjectData(true);
            criteria.setDeleted(false);
            cpiIntegrationObjects.addAll(integrationObjectSearchService.searchByCriteria(criteria, batchMode));
        }
        cpiIntegrationObjects.stream()
            .map(IntegrationObject::getCpiIntegrationObjectData)
            .map(CpiIntegrationObjectData::getDeserializedAdditionalData)
            .filter(additionalData -> additionalData.getSourcePiIntegrationObjectIds() != null
                && additionalData.getSourcePiIntegrationObjectIds().contains(migrationCheckRequest.getPiIntegrationObjectId())
                && additionalData.getIflowTechnicalNamePrefix() != null)
            .findFirst()
            .ifPresent(additionalData -> {
                log.debug("Stored migration settings of {} are used", migrationCheckRequest.getPiIntegrationObjectId());
                // Each value is copied only where the request has null, so values the user set in
                // the request always win.
                if (migrationCheckRequest.getIflowTechnicalNamePrefix() == null) {
                    migrationCheckRequest.setIflowTechnicalNamePrefix(additionalData.getIflowTechnicalNamePrefix());
                }
                if (migrationCheckRequest.getIflowDisplayedNamePrefix() == null) {
                    migrationCheckRequest.setIflowDisplayedNamePrefix(additionalData.getIflowDisplayedNamePrefix());
                }
                if (migrationCheckRequest.getMigrationOptions().getProfileType() == null && additionalData.getMigrationProfileType() != null) {
                    // ProfileType.valueOf throws IllegalArgumentException when the stored name is
                    // not a constant of the enum.
                    migrationCheckRequest.getMigrationOptions().setProfileType(ProfileType.valueOf(additionalData.getMigrationProfileType()));
                }
            });
        // A first migration names the iFlows after the PI object.
        if (migrationCheckRequest.getIflowTechnicalNamePrefix() == null) {
            // This runs after the stored settings, so it fills only prefixes that neither the
            // request nor a stored record set.
            migrationCheckRequest.setIflowTechnicalNamePrefix(MigrationUtils.normalizeName(proIntegrationObjectData.getTitle()));
        }
        if (migrationCheckRequest.getIflowDisplayedNamePrefix() == null) {
            // The displayed prefix is the title with each "|" replaced by a space; for example,
            // "Orders|Inbound" becomes "Orders Inbound".
            migrationCheckRequest.setIflowDisplayedNamePrefix(StringUtils.replace(proIntegrationObjectData.getTitle(), "|", " "));
        }
    }
}
