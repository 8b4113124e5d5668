/*
 * Request of an operation mapping migration, naming the archive from which MigrationProcessApi
 * reloads the check request.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * toString omits both XML fields, keeping large documents out of log output.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"originalXml", "calculatedXml"})
public class OperationMappingMigrationRequest extends AbstractProcessRequest {

    private String archiveName;

    // Used only in B2B mode; otherwise the agent of the check request is taken.
    private String cpiAgentId;

    private boolean useBatchSqlSession;

    private String originalXml;

    private String calculatedXml;

    private String packageName;

    private String packageTechnicalName;

    private String iflowName;

    private String iflowProcessDirectUrl;

    private String agreementName;

    private String b2bScenarioName;

    private boolean useGenericMapping;

    private boolean createGenericMapping;
}
