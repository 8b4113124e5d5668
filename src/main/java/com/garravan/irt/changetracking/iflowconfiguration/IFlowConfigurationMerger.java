/*
 * Fills "{{key}}" placeholders in a stored IFlow model payload with values from the IFlow's saved
 * external configuration. The entry point looks up the configuration tracked object, has
 * IFlowConfigurationRetriever load and parse its stored payload, then rewrites the model bytes
 * through XSLUtils. The stringified variant runs the same path and writes the text back onto the
 * given entry. Any failure along the way falls back to the unmodified decompressed payload, so
 * callers get model bytes rather than an exception from the replacement step.
 */
package com.garravan.irt.changetracking.iflowconfiguration;

import com.garravan.commons.XSLUtils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@AllArgsConstructor
public class IFlowConfigurationMerger {

    TrackedObjectSearchService trackedObjectSearchService;

    IFlowConfigurationRetriever iFlowConfigurationRetriever;

    public byte[] getIFlowBpmnModelWithFilledExternalParameters(String trackedObjectId, BlobStoreEntry blobStoreEntry, String agentId, String organizationId, boolean batchMode) {
        try {
            log.debug("#getIFlowBpmnModelWithFilledExternalParameters:trackedObjectId={}, agentId={}, organizationId={}", trackedObjectId, agentId, organizationId);
            TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService
                .getIFlowConfigurationTrackedObject(
                    organizationId,
                    agentId,
                    trackedObjectId,
                    batchMode
                );
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetriever.getIFlowExternalConfigurationsFromDB(
                iFlowConfigurationTrackedObject,
                batchMode
            );
            // A missing configuration object makes the retriever return null, and
            // CollectionUtils.isEmpty treats null and an empty list alike, so both return the
            // decompressed model untouched.
            if (CollectionUtils.isEmpty(cpiExternalConfigurations)) {
                log.debug("did not find 'cpiExternalConfigurations' for 'iFlowConfigurationTrackedObject={}'. The replace operation will not be applied", iFlowConfigurationTrackedObject);
                return blobStoreEntry.getDecompressedPayload();
            }
            return updateValuesOfCpiExternalConfigurationsInPayload(blobStoreEntry.getDecompressedPayload(), cpiExternalConfigurations);
        } catch (Exception ex) {
            log.error("Couldn't replace values, will return initial payload due to :" + ex.getMessage(), ex);
            return blobStoreEntry.getDecompressedPayload();
        }
    }

    public BlobStoreEntry getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters(
        String trackedObjectId,
        BlobStoreEntry blobStoreEntry,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters: trackedObjectId={}, blobStoreEntry={}, agentId={}", trackedObjectId, blobStoreEntry.getId(), agentId);
        byte[] payload = getIFlowBpmnModelWithFilledExternalParameters(trackedObjectId, blobStoreEntry, agentId, organizationId, batchMode);
        // Mutates and returns the same entry instance the caller passed in, with the bytes decoded
        // as UTF-8.
        blobStoreEntry.setStringifiedPayload(new String(payload, StandardCharsets.UTF_8));
        return blobStoreEntry;
    }

    public byte[] updateValuesOfCpiExternalConfigurationsInPayload(byte[] payload, List<CpiExternalConfiguration> externalConfigurations) throws Exception {
        // Keys are wrapped in double braces so they match the placeholder text in the model; for
        // example, key "port" with value "8080" maps "{{port}}" to "8080". Collectors.toMap throws
        // on a repeated key or a null value, and the caller above turns that into an unchanged
        // payload.
        Map<String, String> oldValueToNewValue = externalConfigurations.stream()
            .collect(Collectors.toMap(config -> "{{" + config.getParameterKey() + "}}", CpiExternalConfiguration::getParameterValue));
        return XSLUtils.updatePayloadWithMultipleValues(payload, oldValueToNewValue);
    }
}
