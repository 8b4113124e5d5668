/*
 * Response form of the migration configuration: full Agent objects instead of agent ID lists, plus
 * the same replacement rules, switches and SWC name map. Collections start empty rather than being
 * created lazily.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.devops.pitocpimigration.dto.ModuleReplacement;
import com.garravan.irt.devops.pitocpimigration.dto.ParameterValueReplacementTable;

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
public class MigrationConfigurationResponse {

    private List<Agent> piAgents = new ArrayList<>();
    private List<Agent> cpiDevelopmentAgents = new ArrayList<>();
    private List<Agent> cpiProductionAgents = new ArrayList<>();
    /**
     * Unlike the collection fields, this stays null until it is set.
     */
    private ParameterValueReplacementTable parameterValueReplacementTable;
    private List<ModuleReplacement> moduleReplacements = new ArrayList<>();
    @Getter
    private boolean enableB2bMigration;
    @Getter
    private boolean enableDeployMainIflow;
    @Getter
    private boolean enableActivateAgreement;
    private Map<String, List<String>> piAgentIdToSwcNames = new HashMap<>();

}
