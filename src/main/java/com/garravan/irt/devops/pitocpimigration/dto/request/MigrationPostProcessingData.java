/*
 * Immutable, serializable carrier that is filled once through its constructor. The constructor
 * changes only one value, turning a null resource list into an empty one. Each migrated iFlow gets
 * an IFlowData entry with its technical name and, where known, its profile type,
 * receiver-to-element-id map and scheduler-related ids. B2B migrations add their own nested data
 * next to them.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What the post processing of a migration needs once the migrated objects are synchronized; it
 * travels in the headers of the synchronization finished event.
 */
@Getter
@ToString
public class MigrationPostProcessingData implements Serializable {

    private final String processId;

    private final String piIntegrationObjectId;

    private final String cpiAgentId;

    /**
     * Unlike cpiResources, this list is stored exactly as given, so it may be null.
     */
    private final List<IFlowData> iflowDataList;

    private final List<CpiResource> cpiResources;

    private final String iflowTechnicalNamePrefix;

    private final String iflowDisplayedNamePrefix;

    private final MigrationOptions migrationOptions;

    private final String migratedBy;

    private final Date migratedAt;

    private final B2BMigrationPostProcessingData b2bMigrationPostProcessingData;

    /**
     * A migration that chose no CPI resources (e.g. with a generic B2B mapping) has none to post
     * process.
     */
    public MigrationPostProcessingData(
        String processId,
        String piIntegrationObjectId,
        String cpiAgentId,
        List<IFlowData> iflowDataList,
        List<CpiResource> cpiResources,
        String iflowTechnicalNamePrefix,
        String iflowDisplayedNamePrefix,
        MigrationOptions migrationOptions,
        String migratedBy,
        Date migratedAt,
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData
    ) {
        this.processId = processId;
        this.piIntegrationObjectId = piIntegrationObjectId;
        this.cpiAgentId = cpiAgentId;
        this.iflowDataList = iflowDataList;
        // Keeps getCpiResources non-null, so callers can iterate it without a null check; a list
        // that is passed in is stored without a copy.
        this.cpiResources = cpiResources == null ? Collections.emptyList() : cpiResources;
        this.iflowTechnicalNamePrefix = iflowTechnicalNamePrefix;
        this.iflowDisplayedNamePrefix = iflowDisplayedNamePrefix;
        this.migrationOptions = migrationOptions;
        this.migratedBy = migratedBy;
        this.migratedAt = migratedAt;
        this.b2bMigrationPostProcessingData = b2bMigrationPostProcessingData;
    }

    /**
     * Java serialization fails at runtime if any referenced object, such as the map or the profile
     * type, is not itself serializable.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    public static class IFlowData implements Serializable {

        private final String iflowTechnicalName;

        private final ProfileType profileType;

        private final Map<String, String> piReceiverInfoToIFlowElementId;

        private final String messageFlowIdOfRequestReplyRelatedToScheduler;

        private final String iflowElementIdAfterRequestReplyRelatedToScheduler;

        /**
         * Short form for an iFlow known only by its technical name: no profile type, an empty
         * receiver map and no scheduler-related ids.
         */
        public IFlowData(String iflowTechnicalName) {
            this(iflowTechnicalName, null, Collections.emptyMap(), null, null);
        }
    }
}
