/*
 * Supplies an IFlow's external configuration parameters from one of two sources. One is the stored
 * configuration payload of a tracked object, parsed locally. The other is a live fetch from the
 * remote integration system through the CPI client, using a RequestContext.
 * IFlowConfigurationMerger and IFlowParameterResolverService use the stored path when a
 * configuration object exists; the remote methods need only the IFlow name and a request context.
 */
package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class IFlowConfigurationRetriever implements IFlowConfigurationRetrieverFacade {

    BlobStoreEntryDao blobStoreEntryDao;

    IFlowConfigurationParser iFlowConfigurationParser;

    CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Returns null for a null tracked object instead of throwing, and callers read that as no
     * configuration. The payload entry is looked up by both payload id and organization id,
     * decompressed in place, then parsed. Any failure there, including a missing entry, is
     * rethrown as an ApplicationException naming the configuration object.
     */
    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode) {
        if (iFlowConfigurationTrackedObject == null) {
            return null;
        }
        try {
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                iFlowConfigurationTrackedObject.getPayloadId(),
                iFlowConfigurationTrackedObject.getOrganizationId(),
                batchMode
            );
            blobStoreEntry.decompress();
            return iFlowConfigurationParser.parse(blobStoreEntry.getPayload());
        } catch (Exception ex) {
            throw new ApplicationException(
                String.format("Cannot parse IFlow configuration %s", iFlowConfigurationTrackedObject.getName())
            );
        }
    }

    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromAgent(String targetIFlowName, RequestContext requestContext) {
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
            requestContext,
            targetIFlowName
        );
    }

    /**
     * Fetches the full remote parameter list and keeps the first entry whose key is exactly
     * "SAP_ProfileId", returning null when none matches.
     */
    public CpiExternalConfiguration retrieveSapProfileId(String targetIFlowName, RequestContext requestContext) {
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(
            requestContext,
            targetIFlowName
        ).stream()
            .filter(configuration -> configuration.getParameterKey().equals("SAP_ProfileId"))
            .findFirst()
            .orElse(null);
    }

}
