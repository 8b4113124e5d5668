/*
 * Kinds of content kept in the blob store, such as payloads, exports, reports and attachments.
 */
package com.garravan.irt.common.model.enumeration;

public enum BlobStoreEntryType {

    TRACKED_OBJECT_PAYLOAD,
    MESSAGE_PAYLOAD,
    TRANSPORT_CONFIGURATION,
    PRO_EXPORT_FILE,
    AGREEMENTS_ARCHIVE,
    UPLOADED_ATTACHMENT,
    ALERT_ATTACHMENT,
    TICKET_REPORT,
    TEST_RUN_REPORT
}
