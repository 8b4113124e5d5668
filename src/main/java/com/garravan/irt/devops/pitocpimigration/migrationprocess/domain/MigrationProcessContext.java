/*
 * Migration process state: the request it was started with, results and ids filled during the run,
 * and objects attached before start such as the target agent and integration package. Fields
 * marked @JsonIgnore stay out of Jackson output, and toString leaves out the per-iFlow results.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true, exclude = "iflowMigrationResults")
public class MigrationProcessContext extends MigrationProcessAbstractContext {

    /**
     * Fixed at construction and returned by getProcessRequest.
     */
    private final MigrationRequest migrationRequest;

    private String piIntegrationObjectId;

    private String iflowDescription;

    private Date migratedAt;

    @JsonIgnore
    private MigrationCheckRequest migrationCheckRequest;

    @JsonIgnore
    private List<CpiResource> cpiResources;

    @JsonIgnore
    private List<MigrationResult.IFlowMigrationResult> iflowMigrationResults;

    /**
     * Set by MigrationProcessApi before the context is registered, together with
     * integrationPackage.
     */
    @JsonIgnore
    private Agent targetAgent;

    @JsonIgnore
    private IntegrationPackage integrationPackage;

    /**
     * Names of the Partner Directory objects written by the migration, synchronized afterwards.
     */
    @JsonIgnore
    private final Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization = new EnumMap<>(TrackedObjectType.class);

    public MigrationProcessContext(String requestId, String organizationId, MigrationRequest migrationRequest) {
        super(requestId, organizationId);
        this.migrationRequest = migrationRequest;
    }

    /**
     * Enum overload beside the inherited String setter; it stores the constant's name, e.g.
     * UPLOAD_IFLOW becomes the text UPLOAD_IFLOW, and a null argument throws NullPointerException.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }

    @Override
    public String getProcessTitle() {
        return "Migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationRequest;
    }
}
