/*
 * Request of a migration run, wrapped by MigrationProcessContext; its options and iFlow list start
 * non-null, and each IFlowData pairs one iFlow's settings with its own archive name and BPMN text.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Migrates what a check prepared: the archive it wrote and, per iFlow, the BPMN calculated on the
 * client.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MigrationRequest extends AbstractProcessRequest {

    private String cpiAgentId;

    private String packageName;

    private String archiveName;

    private boolean useBatchSqlSession;

    private MigrationOptions migrationOptions = new MigrationOptions();

    private List<IFlowData> iflowDataList = new ArrayList<>();

    /**
     * toString leaves out calculatedXml, so logging a request, as the debug log in
     * MigrationProcessApi does, does not print the BPMN text.
     */
    @Getter
    @Setter
    @ToString(exclude = "calculatedXml")
    public static class IFlowData implements Serializable {

        private IFlowMigrationData iflowMigrationData;

        private String archiveName;

        private String calculatedXml;
    }
}
