/*
 * Replaces "{{name}}" placeholders in IFlow strings, such as sender URLs, with the values of the
 * IFlow's external configuration parameters. Placeholder names are first extracted with
 * MACRO_REGEX; when there are none, the input is returned as is and no configuration is loaded.
 * The configuration comes from one of four places: the latest stored configuration tracked object,
 * the remote system when none is stored, a given tracked object's payload, or a list the caller
 * supplies. Each overload turns it into a name-to-value map for IFlowParametersResolver, and
 * retrieveSenderUrlsWithResolvedParamsFromIFlow applies the first overload to every sender URL of
 * an IFlow.
 */
package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowParameterResolverServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildMapFromList;
import static com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria.builder;
import static java.util.Collections.singletonList;

@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
@Slf4j
public class IFlowParameterResolverService implements IFlowParameterResolverServiceFacade {

    /**
     * The reluctant group stops at the first closing "}}", so "{{a}}x{{b}}" yields "a" and "b"
     * rather than the single name "a}}x{{b".
     */
    private static final String MACRO_REGEX = "\\{\\{(.*?)}}";

    AgentDao agentDao;

    TrackedObjectDao trackedObjectDao;

    BlobStoreEntryDao blobStoreEntryDao;

    IFlowConfigurationRetriever iFlowConfigurationRetriever;

    IFlowConfigurationParser iFlowConfigurationParser;

    RequestContextCreationService requestContextCreationService;

    /**
     * Serves strings whose configuration must still be located by IFlow technical name, agent and
     * organization.
     */
    public String resolveIFlowParameter(String iFlowTechnicalName, String valueToResolve, String agentId, String organizationId, boolean batchMode) {
        log.debug("#resolveIFlowParameter: iFlowTechnicalName={}, valueToResolve={}, agentId={}, organizationId={}, batchMode={}",
            iFlowTechnicalName, valueToResolve, agentId, organizationId, batchMode
        );
        List<String> properties = getExternalPropertiesList(valueToResolve);
        if (properties.isEmpty()) {
            return valueToResolve;
        }
        String iFlowConfigurationName = TrackedObject.buildNameForIFlowConfiguration(iFlowTechnicalName);
        // Considers only the latest, non-deleted configuration object of this agent whose name is
        // derived from the technical name; when several match, the first one returned is used.
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(
            builder(organizationId)
                .agentId(agentId)
                .objectNames(singletonList(iFlowConfigurationName))
                .objectTypes(singletonList(TrackedObjectType.CPI_IFLOW_CONFIGURATION))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        List<CpiExternalConfiguration> cpiExternalConfigurations = null;
        if (!foundTrackedObjects.isEmpty()) {
            TrackedObject iFlowConfigurationTrackedObject = foundTrackedObjects.get(0);
            cpiExternalConfigurations = iFlowConfigurationRetriever.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);
        } else {
            // With nothing stored, the agent is loaded for this organization, and its request
            // context is used to read the parameters from the remote system.
            cpiExternalConfigurations = iFlowConfigurationRetriever.getIFlowExternalConfigurationsFromAgent(
                iFlowTechnicalName,
                requestContextCreationService.createRequestContext(agentDao.getByIdAndOrganizationId(agentId, organizationId))
            );
        }
        // Only a null list fails here; an empty list passes and reaches the resolver with an empty
        // map.
        if (cpiExternalConfigurations == null) {
            throw new ApplicationException(
                String.format("External configuration for IFlow %s is not found neither in DB nor on the remote system. " +
                        "It's not possible to resolve parameter %s",
                    iFlowTechnicalName,
                    valueToResolve
                )
            );
        }
        Map<String, String> parameterNameToValueMap = buildMapFromList(
            cpiExternalConfigurations,
            CpiExternalConfiguration::getParameterKey,
            CpiExternalConfiguration::getParameterValue
        );
        return IFlowParametersResolver.resolveIFlowParameters(valueToResolve, properties, parameterNameToValueMap);
    }

    /**
     * Unlike the first overload, the payload is loaded by id alone and parsed directly, so a parse
     * failure propagates from the parser instead of being wrapped by IFlowConfigurationRetriever.
     * A null configuration object, or a value without placeholders, returns the input before any
     * storage access.
     */
    public String resolveIFlowParameter(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode) {
        log.debug("#resolveIFlowUrl(TrackedObject iFlowConfigurationTrackedObject, String url, boolean batchMode): {}, {}, {}",
            iFlowConfigurationTrackedObject, url, batchMode
        );
        if (iFlowConfigurationTrackedObject == null) {
            return url;
        }
        List<String> properties = getExternalPropertiesList(url);
        if (properties.isEmpty()) {
            return url;
        }
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(
            iFlowConfigurationTrackedObject.getPayloadId(),
            batchMode
        );
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationParser.parse(payloadEntry.getDecompressedPayload());
        Map<String, String> parameterNameToValueMap = buildMapFromList(
            cpiExternalConfigurations,
            CpiExternalConfiguration::getParameterKey,
            CpiExternalConfiguration::getParameterValue
        );
        return IFlowParametersResolver.resolveIFlowParameters(url, properties, parameterNameToValueMap);
    }

    /**
     * Uses the caller's list as is, with no storage or remote access.
     */
    public String resolveIFlowParameter(List<CpiExternalConfiguration> cpiExternalConfigurations, String url) {
        List<String> properties = getExternalPropertiesList(url);
        if (properties.isEmpty()) {
            return url;
        }
        Map<String, String> parameterNameToValueMap = buildMapFromList(
            cpiExternalConfigurations,
            CpiExternalConfiguration::getParameterKey,
            CpiExternalConfiguration::getParameterValue
        );
        return IFlowParametersResolver.resolveIFlowParameters(url, properties, parameterNameToValueMap);
    }

    public List<String> retrieveSenderUrlsWithResolvedParamsFromIFlow(TrackedObject iFlow, boolean batchMode) {
        List<SenderMetadata> senderMetadataList = iFlow.getDeserializedAdditionalData().getSenderMetadataList();

        // Returns null, not an empty list, both when the IFlow has no sender metadata and when
        // every sender URL is blank.
        if (CollectionUtils.isEmpty(senderMetadataList)) {
            log.debug("senderMetadata list is empty for iflow {}", iFlow.getName());
            return null;
        }

        List<String> senderUrls = senderMetadataList.stream()
            .map(SenderMetadata::getUrl)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(senderUrls)) {
            log.debug("senderUrls list is empty for iflow {}", iFlow.getName());
            return null;
        }

        // The IFlow's own name is passed as the technical name. A URL that fails to resolve is
        // logged and dropped, so three URLs with one failure give a list of two.
        return senderUrls.stream().map(senderUrl -> {
                try {
                    return resolveIFlowParameter(iFlow.getName(), senderUrl, iFlow.getAgentId(), iFlow.getOrganizationId(), batchMode);
                } catch (Exception ex) {
                    log.warn("Can't resolve value {} for iflow {}", senderUrl, iFlow.getName());
                    return null;
                }
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private List<String> getExternalPropertiesList(String valueToResolve) {
        // The pattern is compiled on every call. Names are collected in order of appearance and
        // repeats are kept, so "{{h}}/{{h}}" gives ["h", "h"].
        Pattern pattern = Pattern.compile(MACRO_REGEX);
        Matcher matcher = pattern.matcher(valueToResolve);

        List<String> properties = new ArrayList<>();
        while (matcher.find()) {
            String property = matcher.group(1);
            properties.add(property);
        }
        return properties;
    }

}
