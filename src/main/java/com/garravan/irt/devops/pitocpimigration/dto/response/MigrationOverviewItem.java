/*
 * Mutable row populated through Lombok setters; the counts start at zero and the production flag
 * at false until set.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObjectData;
import com.garravan.irt.common.model.PiObjectShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.enumeration.MigrationVendor;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A PI integration object of the migration overview with the CPI iFlow (or chain) migrated from
 * it, if any.
 */
@Getter
@Setter
public class MigrationOverviewItem {

    private PiObjectShortInfo piIntegrationObject;

    private IntegrationObjectData piObjectData;

    private List<Tag> piTags;

    /**
     * Test case counts are kept apart for the PI object here and for the CPI iFlow in
     * cpiTestCases.
     */
    private int piTestCases;

    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    private CpiObjectShortInfo cpiIflow;

    private int cpiTestCases;

    /**
     * False by default, so the row reads as not in production unless a setter sets it.
     */
    private boolean cpiIflowIsInProduction;

    private MigrationVendor migrationVendor;

    /**
     * Migration and last change are separate pairs, each with its own time and user.
     */
    private Date migratedAt;

    private String migratedBy;

    private Date changedAt;

    private String changedBy;
}
