/*
 * Fetches partner directory data for an agent through the partner directory client. Each public
 * method builds a new request context from the agent before every client call. Binary and string
 * parameters and alternative partners are filtered by keys parsed out of tracked object names when
 * names are given, and requested with an empty filter otherwise. Partners are always requested
 * without a filter.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.PartnerDirectoryClient;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.AlternativePartnerFilterRequest;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameterFilterRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.AlternativePartnerKey;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class PartnerDirectoryRetriever {

    private final PartnerDirectoryClient partnerDirectoryClient;
    private final RequestContextCreationService requestContextCreationService;

    public List<PartnerDirectoryParameter> retrieveParamsPerType(TrackedObjectType trackedObjectType, Set<String> objectNames, Agent agent) {
        // Logs the type, the requested names and the agent before any remote call.
        log.debug("#retrieveParamsPerType: trackedObjectType={}, objectNames={}, agent={}", trackedObjectType, objectNames, agent);
        List<PartnerDirectoryParameter> partnerDirectoryParameterList;
        // Only BINARY_PARAMETER and STRING_PARAMETER are served; any other type ends in
        // IllegalArgumentException, and a null type fails with NullPointerException because
        // switching on a null enum does.
        switch (trackedObjectType) {
            case BINARY_PARAMETER:
                // CollectionUtils.isNotEmpty is false for both null and empty sets, so either case
                // sends a no-argument filter request instead of a list of keys; for binary
                // parameters only the metadata call is used.
                partnerDirectoryParameterList = CollectionUtils.isNotEmpty(objectNames) ?
                        partnerDirectoryClient.retrieveBinaryParametersMetadata(requestContextCreationService.createRequestContext(agent), new PartnerDirectoryParameterFilterRequest(createPartnerDirectoryParameterKeys(objectNames))) :
                        partnerDirectoryClient.retrieveBinaryParametersMetadata(requestContextCreationService.createRequestContext(agent), new PartnerDirectoryParameterFilterRequest());
                break;
            case STRING_PARAMETER:
                // Same filter choice as for binary parameters, but string parameters are fetched
                // through their own client call.
                partnerDirectoryParameterList = CollectionUtils.isNotEmpty(objectNames) ?
                        partnerDirectoryClient.retrieveStringParameters(requestContextCreationService.createRequestContext(agent), new PartnerDirectoryParameterFilterRequest(createPartnerDirectoryParameterKeys(objectNames))) :
                        partnerDirectoryClient.retrieveStringParameters(requestContextCreationService.createRequestContext(agent), new PartnerDirectoryParameterFilterRequest());
                break;
            default:
                throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
        }

        return partnerDirectoryParameterList;
    }

    /**
     * Uses the same null-or-empty rule as the parameter methods: names become alternative partner
     * keys, otherwise an empty filter is sent.
     */
    public List<AlternativePartner> retrieveAlternativePartners(Set<String> objectNames, Agent agent) {
        List<AlternativePartner> alternativePartners;
        if (CollectionUtils.isNotEmpty(objectNames)) {
            alternativePartners = partnerDirectoryClient.retrieveAlternativePartners(
                requestContextCreationService.createRequestContext(agent),
                new AlternativePartnerFilterRequest(
                    createAlternativePartnerKeys(objectNames)
                )
            );
        } else {
            alternativePartners = partnerDirectoryClient.retrieveAlternativePartners(
                requestContextCreationService.createRequestContext(agent),
                new AlternativePartnerFilterRequest()
            );
        }
        return alternativePartners;
    }

    /**
     * Takes no names, so the full partner list of the agent is returned.
     */
    public List<Partner> retrievePartners(Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return partnerDirectoryClient.retrievePartners(requestContext);
    }


    /**
     * Each name yields exactly one key, whose pid and parameter id are both parsed out of that
     * same name; key order follows the iteration order of the given set.
     */
    private List<PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey> createPartnerDirectoryParameterKeys(Set<String> objectNames) {
        return objectNames
            .stream()
            .map(
                objectName -> {
                    String pid = PartnerDirectoryUtils.retrievePidFromName(objectName);
                    String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(objectName);
                    return new PartnerDirectoryParameterFilterRequest.PartnerDirectoryParameterKey(pid, paramId);
                }
            ).collect(Collectors.toList());
    }

    private List<AlternativePartnerFilterRequest.AlternativePartnerKey> createAlternativePartnerKeys(Set<String> objectNames) {
        return objectNames
            .stream()
            .map(
                objectName -> {
                    // The name is parsed into the domain key first, then its agency, scheme and id
                    // are copied into the client's own filter key type.
                    AlternativePartnerKey key = AlternativePartnerKey.prepareAlternativePartnerKey(objectName);
                    return new AlternativePartnerFilterRequest.AlternativePartnerKey(key.getAgency(), key.getScheme(), key.getId());
                }
            ).collect(Collectors.toList());
    }
}
