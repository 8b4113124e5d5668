package com.garravan.irt.devops.replication.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Objects of a source system to replicate to the targets of its replication-enabled landscapes;
 * a landscape id narrows it to that landscape.
 */
@Data
public class ReplicationRequest implements Serializable, Cloneable {

    private String organizationId;
    private String agentId;
    private String landscapeId;
    private String executedBy;
    private List<String> trackedObjectIds = new ArrayList<>();

    @Override
    public ReplicationRequest clone() {
        try {
            ReplicationRequest copy = (ReplicationRequest) super.clone();
            // The id list is copied so that changes to the clone's list leave the original's list
            // intact. The String fields need no copy because they are immutable.
            copy.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Unreachable in practice, since the class implements Cloneable.
            throw new IllegalStateException(ex);
        }
    }
}
