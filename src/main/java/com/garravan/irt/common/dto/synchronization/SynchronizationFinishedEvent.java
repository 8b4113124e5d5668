/*
 * Carries a synchronization's ID and result as a serializable event, with a mutable header map
 * that is created on first access.
 */
package com.garravan.irt.common.dto.synchronization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The generated constructor takes only the two final fields, in declared order, so eventHeaders
 * starts null.
 */
@RequiredArgsConstructor
@Getter
@Setter
@ToString
public class SynchronizationFinishedEvent implements Serializable {

    private final String synchronizationId;
    private final CttSynchronizationResult synchronizationResult;

    /**
     * Serializing the event requires every stored header value to be serializable.
     */
    private Map<String, Object> eventHeaders;

    /**
     * Lombok skips its own getter here, and a null set through the setter becomes a new empty map
     * on the next call.
     */
    public Map<String, Object> getEventHeaders() {
        if (this.eventHeaders == null) {
            this.eventHeaders = new HashMap<>();
        }
        return this.eventHeaders;
    }

    public enum EventHeader {
        DESTINATION,
        RESTORE_CPI_ARTIFACTS,
        MIGRATION_POST_PROCESSING_DATA,
        MIG_OBJECT_NAME,
        SCENARIO_PREPARATION_REQUEST_ID,
        TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS,
        UPDATE_GARRAVAN_POLICIES_REQUEST_ID,
        CREATE_TRANSPORT_REQUEST_ID,
        CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID,
        CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID,
        MIG_PROCESS_ID,
        TAGGING_PROCESS_ID,
        IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID,
        SECURITY_CONTENT_MANAGEMENT_PROCESS_ID,
        DEPLOYMENT_PROCESS_ID,
        BUSINESS_ENTITY_PROCESS_ID,
        AGREEMENT_ACTION_MANAGEMENT_PROCESS_ID

    }
}
