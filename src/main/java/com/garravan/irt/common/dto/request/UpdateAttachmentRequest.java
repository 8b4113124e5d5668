package com.garravan.irt.common.dto.request;

import lombok.Data;

/**
 * Either the attachment text was edited (stringifiedPayloadChanged, newAttachmentPayload) or the
 * attachment was replaced by another stored payload (payloadId).
 */
@Data
public class UpdateAttachmentRequest {

    /**
     * A primitive, so it is false when the body omits it.
     */
    private boolean stringifiedPayloadChanged;
    private String oldPayloadId;
    private String payloadId;
    private String newAttachmentPayload;
}
