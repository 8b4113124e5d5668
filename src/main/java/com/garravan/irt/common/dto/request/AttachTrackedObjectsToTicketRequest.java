/*
 * A ticket id and tracked object ids, with previous ticket, transport and target landscape ids.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class AttachTrackedObjectsToTicketRequest {

    private String ticketId;
    private List<String> trackedObjectIds;
    private String previousTicketId;
    private String transportId;
    private String targetLandscapeId;
}
