/*
 * Holds the settings for a migration: agent ID lists for the PI side and for CPI development and
 * production, parameter value and module replacement rules, three on/off switches, and a map from
 * each PI agent ID to a list of SWC names. The hand-written getters create empty containers on
 * first access and keep them, so callers never receive null and can fill the returned objects in
 * place. Lombok supplies the setters, the boolean getters and toString.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class MigrationConfiguration {
    private List<String> piAgentIds;
    private List<String> cpiDevelopmentAgentIds;
    private List<String> cpiProductionAgentIds;
    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements;
    /**
     * Lombok names getters for primitive boolean fields with an is prefix, for example
     * isEnableB2bMigration.
     */
    @Getter
    private boolean enableB2bMigration;
    @Getter
    private boolean enableDeployMainIflow;
    @Getter
    private boolean enableActivateAgreement;

    private Map<String, List<String>> piAgentIdToSwcNames;

    /**
     * If the field is null, including after a setter was given null, an empty list is created and
     * stored first. The live list is returned, so a caller's additions become part of this
     * configuration.
     */
    public List<String> getPiAgentIds() {
        if (piAgentIds == null) {
            piAgentIds = new ArrayList<>();
        }
        return piAgentIds;
    }

    public List<String> getCpiDevelopmentAgentIds() {
        if (cpiDevelopmentAgentIds == null) {
            cpiDevelopmentAgentIds = new ArrayList<>();
        }
        return cpiDevelopmentAgentIds;
    }

    public List<String> getCpiProductionAgentIds() {
        if (cpiProductionAgentIds == null) {
            cpiProductionAgentIds = new ArrayList<>();
        }
        return cpiProductionAgentIds;
    }

    /**
     * Same lazy rule as the lists: a new empty table is created and kept on the first call that
     * finds null.
     */
    public ParameterValueReplacementTable getParameterValueReplacementTable() {
        if (parameterValueReplacementTable == null) {
            parameterValueReplacementTable = new ParameterValueReplacementTable();
        }
        return parameterValueReplacementTable;
    }

    public List<ModuleReplacement> getModuleReplacements() {
        if (moduleReplacements == null) {
            moduleReplacements = new ArrayList<>();
        }
        return moduleReplacements;
    }

    /**
     * Creates an empty HashMap when none is set, so lookups and puts by PI agent ID work without a
     * null check.
     */
    public Map<String, List<String>> getPiAgentIdToSwcNames() {
        if (piAgentIdToSwcNames == null) {
            piAgentIdToSwcNames = new HashMap<>();
        }
        return piAgentIdToSwcNames;
    }
}
