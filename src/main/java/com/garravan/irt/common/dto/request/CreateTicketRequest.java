package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import lombok.Data;

/**
 * A new ticket, either for the given tracked objects (cttProObjectIds), for the objects of a
 * previous ticket, or for alerts.
 */
@Data
public class CreateTicketRequest {

    private String name;
    private TicketType ticketType;
    private String descriptionLog;
    private String assigneeEmail;
    private String releaseId;
    private String externalTicketId;
    private String externalTicketLink;
    private String mainLandscapeId;
    private String sourceLandscapeId;
    private String targetLandscapeId;
    private String migrationLandscapeId;
    private String transportId;
    private String previousTicketId;
    private String oldTicketId;
    private List<String> cttProObjectIds;
    private List<String> alertIds;
    /**
     * The id lists stay null when the body omits them. createTestCaseAutomatically is false unless
     * sent.
     */
    private boolean createTestCaseAutomatically;
}
