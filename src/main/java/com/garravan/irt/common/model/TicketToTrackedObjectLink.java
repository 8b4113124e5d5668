package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Attachment of a tracked object version to a ticket; a detached link stays as history.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TicketToTrackedObjectLink extends AbstractEntity {

    private String ticketId;

    private String trackedObjectId;

    private String groupId;

    private boolean attached;

    private Date attachedAt;

    /**
     * Returns this same instance; JsonIgnore keeps it from being written as a property of itself.
     */
    @JsonIgnore
    public TicketToTrackedObjectLink getSelf() {
        return this;
    }
}
