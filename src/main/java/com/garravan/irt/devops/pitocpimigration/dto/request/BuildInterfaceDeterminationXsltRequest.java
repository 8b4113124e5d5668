/*
 * Mutable request naming a PI integration object, CPI agent, partner and service, whose interface
 * settings start as an empty list.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.InterfaceSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class BuildInterfaceDeterminationXsltRequest {

    private String piIntegrationObjectId;

    private String cpiAgentId;

    private String partnerId;

    private String serviceName;

    private List<InterfaceSettings> interfaceSettingsList = new ArrayList<>();
}
