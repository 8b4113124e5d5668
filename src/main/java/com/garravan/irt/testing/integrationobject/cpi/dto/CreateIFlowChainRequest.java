package com.garravan.irt.testing.integrationobject.cpi.dto;

import java.util.List;

import lombok.Data;

/**
 * The IFlows of a chain in execution order; the first one receives the test messages.
 */
@Data
public class CreateIFlowChainRequest {

    private String agentId;
    private String technicalName;
    private String displayedName;
    private List<String> iflowIntegrationObjectIds;
}
