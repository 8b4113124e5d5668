package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of an operation mapping check: the log, the archive the migration will use, the CPI
 * resources chosen and, when the mapping is embedded or a B2B iFlow is built, the BPMN.
 */
@Getter
@Setter
@ToString(exclude = "bpmnXml")
public class OperationMappingMigrationPreview {

    private final MigrationLogData migrationLogData;

    private final String archiveName;

    private final List<CpiResource> cpiResources;

    /**
     * Left out of toString, so logging the preview does not print the whole BPMN.
     */
    private final String bpmnXml;

    private String packageName;

    private String packageTechnicalName;

    private String agreementName;

    private String iflowName;

    private String iflowProcessDirectUrl;

    private String b2bScenarioName;

    /**
     * Sets only the four final fields; the names and the URL stay null until their setters are
     * called.
     */
    public OperationMappingMigrationPreview(MigrationLogData migrationLogData, String archiveName, List<CpiResource> cpiResources, String bpmnXml) {
        this.migrationLogData = migrationLogData;
        this.archiveName = archiveName;
        this.cpiResources = cpiResources;
        this.bpmnXml = bpmnXml;
    }
}
