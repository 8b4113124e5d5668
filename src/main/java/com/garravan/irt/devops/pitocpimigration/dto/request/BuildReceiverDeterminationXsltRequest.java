package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Builds the receiver determination XSLT of a PI integration object as the migration would upload
 * it, to compare it with the one in the Partner Directory of the CPI agent.
 */
@Data
public class BuildReceiverDeterminationXsltRequest {

    private String piIntegrationObjectId;

    private String cpiAgentId;

    private String partnerId;

    private boolean singleXslt;

    /**
     * Defaults to an empty list, not null.
     */
    private List<ReceiverSettings> receiverSettingsList = new ArrayList<>();
}
