/*
 * Immutable result of a name regeneration, carrying the inbound iFlow data list and the receiver
 * settings list, set in one constructor call in that order.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RegenerateNamesResponse {

    private final List<IFlowMigrationData> inboundIflowMigrationDataList;

    private final List<ReceiverSettings> receiverSettingsList;
}
