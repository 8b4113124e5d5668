/*
 * Serializable per-iFlow settings; Lombok supplies getters, setters and a toString over all
 * fields.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Names, endpoint and options of one Cloud Integration iFlow that a migration creates.
 */
@Getter
@Setter
@ToString
public class IFlowMigrationData implements Serializable {

    private String iflowTechnicalName;

    private String iflowDisplayedName;

    private String url;

    private MigrationOptions migrationOptions;

    private boolean excluded;

    /**
     * Starts as an empty list, so a freshly built instance can be added to without a null check.
     */
    private List<ReceiverProjectionConfig> receiverProjectionConfigs = new ArrayList<>();
}
