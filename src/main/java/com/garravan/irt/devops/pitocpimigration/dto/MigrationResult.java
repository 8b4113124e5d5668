/*
 * Collects what a migration produced for one PI object and turns it into a MigrationPreview. Each
 * per-iFlow result carries migration data, the BPMN conversion result, the bundled model bytes and
 * its channel mappings. The outer result adds shared channel mappings, templates, log data,
 * receiver settings, CPI resources, options and a CSV flag. toMigrationPreview passes the outer
 * fields through unchanged. It reduces each iFlow result to its data, archive name and BPMN XML,
 * dropping the bundled bytes and per-iFlow mappings.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Everything a check produced for one PI object; it is shown to the user as MigrationPreview.
 */
@Getter
@Setter
@ToString
public class MigrationResult {

    private List<IFlowMigrationResult> iflowMigrationResults = new ArrayList<>();

    private Set<ChannelMapping> channelMappings = new LinkedHashSet<>();

    private List<MigrationTemplate> migrationTemplates = new ArrayList<>();

    private MigrationLogData migrationLogData;

    /**
     * Neither constructor sets this, so it stays null until its setter runs, and the preview
     * receives it as it is; the same holds for cpiResources and migrationOptions.
     */
    private List<ReceiverSettings> receiverSettingsList;

    private List<CpiResource> cpiResources;

    private MigrationOptions migrationOptions;

    private boolean hasChannelsWithCsvConversion;

    private String inputDataArchiveName;

    /**
     * Stores the given collections themselves, not copies, so later changes by the caller show up
     * here.
     */
    public MigrationResult(
        List<IFlowMigrationResult> iflowMigrationResults,
        Set<ChannelMapping> channelMappings,
        List<MigrationTemplate> migrationTemplates,
        MigrationLogData migrationLogData
    ) {
        this.iflowMigrationResults = iflowMigrationResults;
        this.channelMappings = channelMappings;
        this.migrationTemplates = migrationTemplates;
        this.migrationLogData = migrationLogData;
    }

    /**
     * The list and set fields keep their empty initial values, so toMigrationPreview still works
     * and yields no iFlow previews.
     */
    public MigrationResult(MigrationLogData migrationLogData, String inputDataArchiveName) {
        this.migrationLogData = migrationLogData;
        this.inputDataArchiveName = inputDataArchiveName;
    }

    public MigrationPreview toMigrationPreview() {
        // A null BPMN conversion result, as in the name-only and data-only results, gives a null
        // BPMN XML instead of an exception.
        List<MigrationPreview.IFlowPreview> iflowPreviews = iflowMigrationResults.stream()
            .map(result -> new MigrationPreview.IFlowPreview(
                result.getIflowMigrationData(),
                result.getInputDataArchiveName(),
                result.getGraphToBpmnConversionResult() == null ? null : result.getGraphToBpmnConversionResult().getBpmnXmlCpiIflow()
            ))
            .toList();
        return new MigrationPreview(
            iflowPreviews, channelMappings, migrationTemplates, migrationLogData, receiverSettingsList, cpiResources,
            migrationOptions, hasChannelsWithCsvConversion, inputDataArchiveName
        );
    }

    /**
     * One generated iFlow. A result made only from an archive name stands for an iFlow whose
     * conversion failed; one made only from migration data for an excluded iFlow.
     */
    @Getter
    @Setter
    @ToString(exclude = "bundledModel")
    public static class IFlowMigrationResult {

        private IFlowMigrationData iflowMigrationData;

        private GraphToBpmnConversionResult graphToBpmnConversionResult;

        /**
         * Left out of toString so the bytes are not printed.
         */
        private byte[] bundledModel;

        private Set<ChannelMapping> channelMappings = new LinkedHashSet<>();

        private String inputDataArchiveName;

        public IFlowMigrationResult(IFlowMigrationData iflowMigrationData) {
            this.iflowMigrationData = iflowMigrationData;
        }

        public IFlowMigrationResult(String inputDataArchiveName) {
            this.inputDataArchiveName = inputDataArchiveName;
        }

        public IFlowMigrationResult(
            IFlowMigrationData iflowMigrationData,
            GraphToBpmnConversionResult graphToBpmnConversionResult,
            byte[] bundledModel,
            Collection<ChannelMapping> channelMappings
        ) {
            this.iflowMigrationData = iflowMigrationData;
            this.graphToBpmnConversionResult = graphToBpmnConversionResult;
            this.bundledModel = bundledModel;
            // Copies the mappings into a LinkedHashSet, which drops duplicates and keeps
            // first-seen order; a null collection throws NullPointerException.
            this.channelMappings = new LinkedHashSet<>(channelMappings);
        }
    }
}
