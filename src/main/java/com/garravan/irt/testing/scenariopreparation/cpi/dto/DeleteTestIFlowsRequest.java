/*
 * Holds the agent id and integration object ids, the two inputs deleteAndUndeployTestIFlows takes
 * besides the organization id.
 */
package com.garravan.irt.testing.scenariopreparation.cpi.dto;

import java.util.List;

import lombok.Data;

@Data
public class DeleteTestIFlowsRequest {

    private String agentId;
    private List<String> integrationObjectIds;
}
