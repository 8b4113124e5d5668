package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * What a B2B migration can target on a CPI agent: companies and subsidiaries with their agreement
 * templates, and the partner profiles.
 */
@Getter
@AllArgsConstructor
public class B2BMigrationData {

    private final List<TrackedObjectShortInfo> companiesAndSubsidiaries;

    /**
     * Keyed by the group id of a company or subsidiary; each list holds its agreement templates.
     */
    private final Map<String, List<TrackedObjectShortInfo>> companyOrSubsidiaryGroupIdToAgreementTemplates;

    private final List<TrackedObjectShortInfo> partnerProfiles;
}
