/*
 * Kinds of organization progress steps, from creating an agent to importing a transport.
 */
package com.garravan.irt.common.model.organizationprogress;

public enum OrganizationProgressEventType {

    AGENT_CREATED,
    TEST_RUN_CREATED,
    EM_TEST_RUN_CREATED,
    TEST_CASE_MIGRATED_FROM_PI_TO_CPI,
    TICKET_CREATED,
    TRANSPORT_CREATED,
    TRANSPORT_IMPORTED
}
