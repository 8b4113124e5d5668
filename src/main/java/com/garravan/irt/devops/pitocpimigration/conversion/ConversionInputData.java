/*
 * Serializable holder of every input one iFlow conversion reads. The integrated configuration and
 * the lookup maps of channels, templates, operation mappings and operations are fixed at
 * construction. Further settings are attached afterwards through chainable with-methods that set a
 * field and return the same instance. Lombok generates getters for all fields and setters for the
 * non-final ones, so a setter and the matching with-method have the same effect.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Everything one iFlow is converted from. It is kept in the conversion archive, so the migration
 * builds the iFlow from what the check saw.
 */
@Getter
@Setter
public class ConversionInputData implements Serializable {

    private final IntegratedConfiguration750 integratedConfiguration;

    /**
     * Looked up by channel ID for the sender and each receiver channel; an ID missing here makes
     * the conversion throw instead of skipping the channel.
     */
    private final Map<CommunicationChannelID, ChannelData> channelsMap;

    /**
     * Keyed by direction, adapter type and a flag; an entry with AdapterType ANY serves adapter
     * types that have no entry of their own.
     */
    private final Map<XsltKey, XsltData> xsltMap;

    /**
     * Searched by the target operation's name and namespace, not by key, to find the mapping of a
     * receiver interface.
     */
    private final Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap;

    private final Map<DesignObjectID, OperationEntity> operationEntityMap;

    private MigrationLogData migrationLogData;

    /**
     * These settings are not part of the constructor; convert reads the migration options and
     * iFlow parameters without null checks, so both must be attached before conversion, while ICO
     * parameters may stay null.
     */
    private MigrationOptions migrationOptions;

    private IFlowParameters iflowParameters;

    private ICOParameters icoParameters;

    /**
     * These three start empty so that the conversion can iterate and look up without a with-call;
     * a with-call replaces the reference instead of adding to it.
     */
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();

    private Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap = new HashMap<>();

    private Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap = new HashMap<>();

    private Map<String, LinkedHashSet<String>> swcIdsMapping;

    public ConversionInputData(
        IntegratedConfiguration750 integratedConfiguration,
        Map<CommunicationChannelID, ChannelData> channelsMap,
        Map<XsltKey, XsltData> xsltMap,
        Map<DesignObjectID, OperationMappingEntity> operationMappingEntityMap,
        Map<DesignObjectID, OperationEntity> operationEntityMap
    ) {
        // The maps are stored as passed, not copied, so later changes made by the caller are seen
        // by the conversion.
        this.integratedConfiguration = integratedConfiguration;
        this.channelsMap = channelsMap;
        this.xsltMap = xsltMap;
        this.operationMappingEntityMap = operationMappingEntityMap;
        this.operationEntityMap = operationEntityMap;
    }

    public ConversionInputData withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public ConversionInputData withMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
        return this;
    }

    public ConversionInputData withIflowParameters(IFlowParameters iflowParameters) {
        this.iflowParameters = iflowParameters;
        return this;
    }

    public ConversionInputData withIcoParameters(ICOParameters icoParameters) {
        this.icoParameters = icoParameters;
        return this;
    }

    public ConversionInputData withModuleReplacements(List<ModuleReplacement> moduleReplacements) {
        this.moduleReplacements = moduleReplacements;
        return this;
    }

    public ConversionInputData withArchiveProgramNameToCpiScriptResourceMap(Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap) {
        this.archiveProgramNameToCpiScriptResourceMap = archiveProgramNameToCpiScriptResourceMap;
        return this;
    }

    public ConversionInputData withMessageMappingNameToB2BMessageMappingDataMap(Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap) {
        this.messageMappingNameToB2BMessageMappingDataMap = messageMappingNameToB2BMessageMappingDataMap;
        return this;
    }

    public ConversionInputData withSwcIdsMapping(Map<String, LinkedHashSet<String>> swcIdsMapping) {
        this.swcIdsMapping = swcIdsMapping;
        return this;
    }
}
