/*
 * Holds the state of one operation mapping migration run, built from a request ID, an organization
 * ID and the migration request. That request is fixed at construction and is returned as the
 * process request. The JSON-ignored fields carry working data between steps: the tracked iflow,
 * model bytes, target agent, CPI resources and a check request. The three switches are also
 * ignored.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString(callSuper = true)
public class OperationMappingMigrationProcessContext extends MigrationProcessAbstractContext {

    /**
     * Final, so Lombok generates no setter for it; the request can only be given through the
     * constructor.
     */
    private final OperationMappingMigrationRequest operationMappingMigrationRequest;
    /**
     * Not marked JsonIgnore, so unlike the working fields below it is included when the context is
     * written to JSON.
     */
    private String b2bMigrationItemId;

    @JsonIgnore
    private boolean enableB2bMigration;
    @JsonIgnore
    private boolean enableDeployMainIflow;
    @JsonIgnore
    private boolean enableActivateAgreement;

    /**
     * The fields from here down are set during the run and left out of JSON output; bundledModel
     * is a raw byte array.
     */
    @JsonIgnore
    private TrackedObject iflowTrackedObject;
    @JsonIgnore
    private byte[] bundledModel;

    @JsonIgnore
    private Agent targetAgent;

    @JsonIgnore
    private List<CpiResource> cpiResources;

    @JsonIgnore
    private OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    public OperationMappingMigrationProcessContext(String requestId, String organizationId,
                                                   OperationMappingMigrationRequest operationMappingMigrationRequest) {
        super(requestId, organizationId);
        this.operationMappingMigrationRequest = operationMappingMigrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationRequest;
    }

    /**
     * Stores the enum constant's name in the inherited string field, so for example a constant
     * named DONE is kept as the text "DONE".
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }
}
