/*
 * Request of an operation mapping check; the later migration reads it back from the archive the
 * check wrote.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationCheckRequest extends AbstractProcessRequest {

    private String operationMappingId;

    /**
     * Looked up by MigrationProcessApi only when b2bMode is false.
     */
    private String iflowTrackedObjectId;

    private String cpiAgentId;

    /**
     * Also decides where the migration takes the target agent from: the migration request when
     * true, this request's cpiAgentId when false.
     */
    private boolean b2bMode;

    private boolean embedOperationMappingAsLocalProcess;

    private boolean replaceExistingLocalProcess;

    private boolean useBatchSqlSession;

    private B2BMigrationRequestData b2bMigrationRequestData;

    private List<CpiResource> cpiResources = new ArrayList<>();
}
