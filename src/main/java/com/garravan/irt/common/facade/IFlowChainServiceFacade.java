/*
 * Reads an iFlow-chain integration object by technical name, or builds one from the ids of several
 * iFlow integration objects.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.List;

/**
 * Integration objects that chain several iFlows into one tested scenario.
 */
public interface IFlowChainServiceFacade {

    IntegrationObject getIflowChainIntegrationObject(String technicalName, String agentId, String organizationId, boolean batchMode);

    /**
     * The chain is assembled from integration object ids, not from tracked objects.
     */
    IntegrationObject buildIflowChain(
        String technicalName,
        String displayedName,
        List<String> iflowIntegrationObjectIds,
        String createdBy,
        String agentId,
        String organizationId
    );
}
