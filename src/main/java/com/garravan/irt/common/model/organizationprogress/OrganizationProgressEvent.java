package com.garravan.irt.common.model.organizationprogress;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A step an organization took in using the product, published as an application event.
 */
@Getter
@Setter
@ToString
public class OrganizationProgressEvent {

    private final String organizationId;

    private final OrganizationProgressEventType eventType;

    // Only for TEST_CASE_MIGRATED_FROM_PI_TO_CPI.
    private int migratedTestCasesNumber;

    private int migratedMessageGroupsNumber;

    /**
     * organizationId and eventType are final, so Lombok generates no setters for them. The counts
     * start at 0 and are set after construction.
     */
    public OrganizationProgressEvent(String organizationId, OrganizationProgressEventType eventType) {
        this.organizationId = organizationId;
        this.eventType = eventType;
    }
}
