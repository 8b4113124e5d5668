/*
 * Fetches the custom tags of one integration package through the tags client, using a request
 * context built from the agent on each call.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever;

import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.tags.CustomTag;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class CustomTagsRetriever {

    private final IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * The client's list or exception reaches the caller unchanged; no caching or error handling
     * happens here.
     */
    public List<CustomTag> getCustomTags(String packageTechnicalName, Agent agent) {
        log.debug("#getCustomTags: packageTechnicalName={}, agent={}", packageTechnicalName, agent.getSystemId());
        return integrationPackageCustomTagsClient.getCustomTags(requestContextCreationService.createRequestContext(agent), packageTechnicalName);
    }
}
