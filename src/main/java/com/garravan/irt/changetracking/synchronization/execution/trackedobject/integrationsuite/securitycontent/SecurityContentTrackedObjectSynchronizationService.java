/*
 * Builds and stores a version of a security content object whose content is a small JSON document
 * made from tracked metadata, not from anything read from the tenant. syncSecurityContentObject
 * hands the version pair to the shared payload synchronizer with a supplier that calls toPayload,
 * and marks the payload as json.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.securitycontent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.PayloadObjectVersionSynchronizer;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.license.ProductLicense;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Stores a version of a security content object; its payload is the metadata the tenant shows,
 * since secrets cannot be read back.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SecurityContentTrackedObjectSynchronizationService {

    private final PayloadObjectVersionSynchronizer payloadObjectVersionSynchronizer;
    /**
     * A mapper of its own with default settings, used only to write the metadata map.
     */
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public CttObjectSynchronizationResult syncSecurityContentObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode
    ) {
        // Taken once so the supplier closes over the new version. toPayload dereferences it, so a
        // payload can only be built for pairs that carry a new version.
        TrackedObject newVersion = objectVersionsPair.getNewVersionObject();
        return payloadObjectVersionSynchronizer.syncObjectVersion(
            objectVersionsPair,
            () -> toPayload(newVersion, agent),
            "json",
            productLicense,
            batchMode
        );
    }

    private byte[] toPayload(TrackedObject trackedObject, Agent agent) {
        // Insertion order fixes the key order, so the keys always come out as name, type, system,
        // deployedOn, and the same metadata always gives the same bytes.
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("name", trackedObject.getName());
        metadata.put("type", trackedObject.getObjectType().getTitle());
        metadata.put("system", agent.getSystemId());
        // A missing change date becomes a real null rather than the text null, so the JSON holds a
        // null value. A present date is written in Date.toString form.
        metadata.put("deployedOn", Objects.toString(trackedObject.getLastChangeDate(), null));
        try {
            return jsonMapper.writeValueAsBytes(metadata);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(ex);
        }
    }
}
