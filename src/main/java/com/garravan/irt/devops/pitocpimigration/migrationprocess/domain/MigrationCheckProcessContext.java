/*
 * Check process state: the check request, the preview once assigned, and a per-check counter for
 * archive numbers. The title and the returned request satisfy the abstract context.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MigrationCheckProcessContext extends MigrationProcessAbstractContext {

    /**
     * Final and set only by the constructor; getProcessRequest returns it.
     */
    private final MigrationCheckRequest migrationCheckRequest;

    private MigrationPreview migrationPreview;

    /**
     * Excluded from Jackson output; the atomic type gives distinct numbers even when called from
     * several threads.
     */
    @JsonIgnore
    private final AtomicInteger createdArchivesCounter = new AtomicInteger();

    public MigrationCheckProcessContext(String requestId, String organizationId, MigrationCheckRequest migrationCheckRequest) {
        super(requestId, organizationId);
        this.migrationCheckRequest = migrationCheckRequest;
    }

    /**
     * Numbers the archives of one check, so iFlows with the same name get distinct archives.
     */
    public int incCreatedArchivesCounter() {
        // Pre-increment, so the first call returns 1 and the second 2.
        return createdArchivesCounter.incrementAndGet();
    }

    @Override
    public String getProcessTitle() {
        return "Migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationCheckRequest;
    }
}
