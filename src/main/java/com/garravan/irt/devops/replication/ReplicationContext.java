package com.garravan.irt.devops.replication;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of the replication of one request to one landscape.
 */
@Getter
@ToString
class ReplicationContext {

    /**
     * A new random id is drawn per instance, so two contexts for the same request and landscape
     * are still told apart.
     */
    private final String replicationProcessId = UUID.randomUUID().toString();

    private final ReplicationRequest replicationRequest;

    private final Landscape landscape;

    private final boolean useSqlBatchSession;

    /**
     * This is the only field that can change after construction.
     */
    @Setter
    private String createdTicketId;

    ReplicationContext(ReplicationRequest replicationRequest, Landscape landscape, boolean useSqlBatchSession) {
        this.replicationRequest = replicationRequest;
        this.landscape = landscape;
        this.useSqlBatchSession = useSqlBatchSession;
    }
}
