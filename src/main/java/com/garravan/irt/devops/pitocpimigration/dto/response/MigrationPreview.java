/*
 * Immutable result of a migration check, built in one call to its all-arguments constructor with
 * its values in field order.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.ChannelMapping;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What a migration check shows the user: per iFlow the generated BPMN and archive, and for the
 * whole object the channel mappings, templates, receivers, resources and log.
 */
@Getter
@ToString
@AllArgsConstructor
public class MigrationPreview {

    /**
     * Each entry pairs an iFlow's migration data with the archive name and BPMN XML generated for
     * that iFlow.
     */
    private final List<IFlowPreview> iflowPreviews;

    /**
     * A Set, so channel mappings that are equal by ChannelMapping's equals appear only once.
     */
    private final Set<ChannelMapping> channelMappings;

    private final List<MigrationTemplate> migrationTemplates;

    private final MigrationLogData migrationLogData;

    /**
     * Receiver settings belong to the preview as a whole, not to a single IFlowPreview.
     */
    private final List<ReceiverSettings> receiverSettingsList;

    private final List<CpiResource> cpiResources;

    private final MigrationOptions migrationOptions;

    private final boolean hasChannelsWithCsvConversion;

    private final String inputDataArchiveName;

    @Getter
    @ToString(exclude = "bpmnXml")
    @AllArgsConstructor
    public static class IFlowPreview {

        private final IFlowMigrationData iflowMigrationData;

        private final String archiveName;

        private final String bpmnXml;
    }
}
