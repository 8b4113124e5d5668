/*
 * Helpers around tracked objects: a blob entry for an iFlow distribution config, parent–child
 * links, and lookups that connect iFlows to their configuration objects.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Implemented by TrackedObjectsUtilsService.
 */
public interface TrackedObjectsUtilsServiceFacade {

    /**
     * Declares IOException, which callers must handle or pass on.
     */
    BlobStoreEntry createBlobStoreEntryForCpiIFlowDistributionConfig(CpiIFlowDistributionConfig cpiIFlowDistributionConfigModel, TrackedObject cpiIFlowDistributionConfig, String organizationId) throws IOException;

    void addLinkBetweenParentObjectAndChildObject(String parentId, String childId, boolean batchMode);

    Map<String, TrackedObject> getIflowTrackedObjectsMap(IntegrationObject integrationObject, boolean batchMode);

    /**
     * Its id-to-external-id map is the input that getIFlowConfigurationsMap takes.
     */
    Map<String, String> getIFlowTrackedObjectIdToIFlowConfigurationExternalId(List<TrackedObject> cpiIFlows);

    Map<String, TrackedObject> getIFlowConfigurationsMap(Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId, String agentId, String organizationId, boolean batchMode);

    /**
     * Works on a whole list of iFlows for one agent and organization.
     */
    void initCpiIflowConfiguration(List<TrackedObject> cpiIFlows, String agentId, String organizationId, boolean batchMode);
}
