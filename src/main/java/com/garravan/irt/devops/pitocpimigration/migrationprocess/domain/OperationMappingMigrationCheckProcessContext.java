/*
 * Operation mapping check state: the check request, fixed at construction, and a preview that
 * stays null until set. The title and the request returned by getProcessRequest satisfy the
 * abstract context, which keeps the stage text.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.OperationMappingMigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class OperationMappingMigrationCheckProcessContext extends MigrationProcessAbstractContext {

    /**
     * The same object MigrationProcessApi received in check; the constructor keeps the reference
     * without copying it.
     */
    private final OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    /**
     * Unlike MigrationCheckProcessContext, the preview type here is specific to operation
     * mappings.
     */
    private OperationMappingMigrationPreview migrationPreview;

    public OperationMappingMigrationCheckProcessContext(
        String requestId,
        String organizationId,
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest
    ) {
        super(requestId, organizationId);
        this.operationMappingMigrationCheckRequest = operationMappingMigrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationCheckRequest;
    }
}
