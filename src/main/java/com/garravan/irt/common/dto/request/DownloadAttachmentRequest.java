/*
 * Identifies one attachment by its id and payload kind; the integration flow and data store entry
 * type fields give further context.
 */
package com.garravan.irt.common.dto.request;

import lombok.Data;

@Data
public class DownloadAttachmentRequest {

    private PayloadType payloadType;
    private String attachmentId;
    // The data store name, for DATA_STORE_ENTRY.
    private String attachmentName;
    private String integrationFlow;
    private String dataStoreEntryType;

    public enum PayloadType {
        PERSISTED_MESSAGE,
        MPL_ATTACHMENT,
        DATA_STORE_ENTRY
    }
}
