/*
 * New status of one transport, with a landscape item id and a reviewer comment.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TransportStatus;

import lombok.Data;

@Data
public class UpdateTransportStatusRequest {

    private String transportId;
    private TransportStatus transportStatus;
    private String landscapeItemId;
    private String reviewerComment;
}
