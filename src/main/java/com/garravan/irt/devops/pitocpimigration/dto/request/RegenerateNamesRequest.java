package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The pipeline iFlows of a check whose names are made again from changed prefixes or options.
 */
@Data
public class RegenerateNamesRequest {

    /**
     * Empty by default, so a request that omits these lists is read as empty lists, not null.
     */
    private String iflowTechnicalNamePrefix;

    private String iflowDisplayedNamePrefix;

    private List<IFlowMigrationData> inboundIflowMigrationDataList = new ArrayList<>();

    private List<ReceiverSettings> receiverSettingsList = new ArrayList<>();
}
