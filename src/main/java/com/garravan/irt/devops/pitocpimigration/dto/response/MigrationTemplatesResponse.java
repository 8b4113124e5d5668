package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Channel mapping templates with what the template editor offers: adapter types and the CPI
 * development agents whose iFlows can serve as examples.
 */
@Getter
@AllArgsConstructor
public class MigrationTemplatesResponse {

    private final List<MigrationTemplate> migrationTemplates;

    private final List<Agent> cpiAgents;

    private final List<AdapterType> adapterTypes;

    public static MigrationTemplatesResponse of(
        List<MigrationTemplate> migrationTemplates,
        MigrationConfigurationResponse migrationConfiguration,
        AdapterType[] adapterTypes
    ) {
        // Copied into a new list, so adding the production agents leaves the configuration's list
        // unchanged.
        List<Agent> cpiAgents = new ArrayList<>(migrationConfiguration.getCpiDevelopmentAgents());
        cpiAgents.addAll(migrationConfiguration.getCpiProductionAgents());
        // List.of gives an immutable list and rejects null elements, so adapterTypes must hold no
        // nulls.
        return new MigrationTemplatesResponse(migrationTemplates, cpiAgents, List.of(adapterTypes));
    }
}
