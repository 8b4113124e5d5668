package com.garravan.irt.common.model.enumeration;

/**
 * Kinds of entities an audit entry can be linked to.
 */
public enum EntityType {

    /**
     * ALERT_ATTACHMENT also exists in BlobStoreEntryType; the two enums are unrelated types.
     */
    AGENT,
    TRACKED_OBJECT_GROUP,
    INTEGRATION_OBJECT,
    TEST_CASE,
    TESTING_TEMPLATE,
    MESSAGE,
    TEST_RUN,
    TEST_RUN_RESULT,
    MESSAGE_RUN,
    ALERT_ATTACHMENT
}
