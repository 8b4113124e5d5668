package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * State of a check or migration process that the client polls by process id. The stage is kept as
 * text because check and migration processes have different stage enums.
 */
@Getter
@Setter
@ToString(callSuper = true)
public abstract class MigrationProcessAbstractContext extends AbstractProgressResult {

    /**
     * Protected so that each subclass can write it from its own stage enum.
     */
    protected String stage;

    protected MigrationProcessAbstractContext(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    public abstract String getProcessTitle();

    /**
     * Returns the request this process was started with.
     */
    public abstract AbstractProcessRequest getProcessRequest();
}
