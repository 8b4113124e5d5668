/*
 * Mutable row filled field by field through Lombok setters; reference fields start as null, the
 * count as zero and the flags as false until something sets them.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An operation mapping of the B2B migration overview with the CPI objects migrated from it.
 */
@Getter
@Setter
public class B2BMigrationOverviewItem {

    private String b2bMigrationItemId;

    private String piAgentSystemId;

    private TrackedObjectShortInfo operationMapping;

    /**
     * Final and created here, so Lombok makes no setter for it; callers add to the set, which
     * keeps insertion order and drops a tag equal to one already present.
     */
    private final Set<Tag> piTags = new LinkedHashSet<>();

    private int piTestCasesCount;

    private Agent cpiAgent;

    private CpiObjectShortInfo cpiIflow;

    private TrackedObjectShortInfo agreement;

    private CpiObjectShortInfo b2bScenario;

    private B2BScenarioMetadata.Direction direction;

    private TrackedObjectShortInfo companyOrSubsidiary;

    private TrackedObjectShortInfo partnerProfile;

    private String purpose;

    private String iflowProcessDirectUrl;

    /**
     * Creating and using a generic mapping are two separate flags; nothing in this class ties one
     * to the other.
     */
    private boolean createGenericMapping;

    private boolean useGenericMapping;

    private String migratedBy;

    private Date migratedAt;
}
