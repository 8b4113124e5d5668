/*
 * Serializable record of a PI adapter module name and the CPI script that replaces it, identified
 * by agent, script collection and script ids. The value Key of module name and agent system id
 * serves for lookups.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A PI adapter module that is replaced by a CPI script in migrated iFlows.
 */
@Data
@NoArgsConstructor
public class ModuleReplacement implements Serializable {

    private String moduleName;

    private CpiScript cpiScript;

    @Data
    @NoArgsConstructor
    public static class CpiScript implements Serializable {

        private String agentId;

        private String agentSystemId;

        private String scriptCollectionGroupId;

        private String scriptCollectionName;

        private String scriptGroupId;

        private String scriptName;
    }

    @Getter
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class Key {

        /**
         * Equality and hash code use both fields, so one module name can map to a different script
         * for each agent system.
         */
        private final String moduleName;

        private final String cpiAgentSystemId;
    }
}
