/*
 * Reads the SWC mapping of an agent from stored tracked objects and builds a fresh one from the
 * remote system. The stored path finds the latest non-deleted SWC_MAPPING object for an agent and
 * organization, loads its payload if it is missing, and parses the JSON into a SwcMappingObjectDto
 * whose maps are returned. The preparation path queries the current mapping remotely and compares
 * it with an existing tracked object, so that an unchanged mapping keeps the existing identity and
 * version. A changed or absent mapping gets new generated ids. The enrich step turns the prepared
 * DTO into a blob store payload on a tracked object.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.CpiTrackedObjectsFactory;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.SwcMappingNotFoundException;
import com.garravan.irt.common.facade.SwcMappingServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;
import com.garravan.irt.pro.simplequery.dto.SwcMappingProObject;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class SwcMappingService implements SwcMappingServiceFacade {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final ObjectMapper jsonObjectMapper;
    private final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * A missing mapping is logged as a warning and turned into an empty map, but a payload that
     * cannot be parsed still escapes as ApplicationException.
     */
    public Map<String, String> getSwcIdToSwcNameMapFromDB(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getSwcIdToSwcNameMapFromDB: agentId = {}, organizationId = {}, batchMode = {}", agentId, organizationId, batchMode);

        try {
            return getSwcMappingObjectDtoFromDB(agentId, organizationId, batchMode).swcIdToSwcNameMap();
        } catch (SwcMappingNotFoundException ex) {
            log.warn(ExceptionUtils.getMessage(ex));
            return Collections.emptyMap();
        }
    }

    /**
     * Unlike the name map method, this lets SwcMappingNotFoundException reach the caller.
     */
    public Map<String, LinkedHashSet<String>> getSwcIdsMappingFromDB(String agentId, String organizationId, boolean batchMode) throws SwcMappingNotFoundException {
        log.debug("#getSwcIdsMappingFromDB: agentId = {}, organizationId = {}, batchMode = {}", agentId, organizationId, batchMode);

        return getSwcMappingObjectDtoFromDB(agentId, organizationId, batchMode).swcIdsMapping();
    }

    public SwcMappingProObject prepareSwcMappingProObject(Agent agent, TrackedObject existingSwcMapping, boolean batchMode) {
        // The remote query always runs first, even when an existing mapping is given, because its
        // result is needed for both the comparison and the returned object.
        SwcMappingObjectDto swcMappingObjectDto = proSimpleQueryClient.querySwcMapping(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent));
        if (existingSwcMapping != null) {
            SwcMappingObjectDto existingSwcMappingObjectDto = getSwcMappingFromTrackedObject(existingSwcMapping, batchMode);
            // Equality of the two DTOs decides reuse: when equal, external id, version id, type,
            // change date and author all come from the stored object, so no new version is
            // signalled.
            if (swcMappingObjectDto.equals(existingSwcMappingObjectDto)) {
                return new SwcMappingProObject(
                    existingSwcMapping.getExternalId(),
                    existingSwcMapping.getExternalVersionId(),
                    existingSwcMapping.getObjectType(),
                    existingSwcMapping.getLastChangeDate(),
                    existingSwcMapping.getChangeBy(),
                    swcMappingObjectDto
                );
            } else {
                // A changed mapping keeps the existing external id, so it stays the same object,
                // but gets a random version id, the current date and the author SYSTEM.
                return new SwcMappingProObject(
                    existingSwcMapping.getExternalId(),
                    UUID.randomUUID().toString(),
                    TrackedObjectType.SWC_MAPPING,
                    new Date(),
                    "SYSTEM",
                    swcMappingObjectDto
                );
            }
        } else {
            // With no stored mapping both the external id and the version id are random UUIDs.
            return new SwcMappingProObject(
                UUID.randomUUID().toString(),
                UUID.randomUUID().toString(),
                TrackedObjectType.SWC_MAPPING,
                new Date(),
                "SYSTEM",
                swcMappingObjectDto
            );
        }
    }

    /**
     * Builds the payload from the prepared DTO and the tracked object's organization id; the
     * payload id is then set from the entry so the two always point to the same entry.
     */
    public void enrichSwcMappingProObjectWithPayloadEntry(TrackedObject trackedObject, SwcMappingProObject proObject) throws IOException {
        BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForSwcMapping(
            proObject.getSwcMappingObjectDto(),
            trackedObject,
            jsonObjectMapper,
            trackedObject.getOrganizationId()
        );
        trackedObject.setPayloadEntry(payloadEntry);
        trackedObject.setPayloadId(payloadEntry.getId());
    }

    private SwcMappingObjectDto getSwcMappingObjectDtoFromDB(String agentId, String organizationId, boolean batchMode) throws SwcMappingNotFoundException {
        // Criteria select only SWC_MAPPING objects of this agent in this organization that are the
        // latest and not deleted; an empty result becomes SwcMappingNotFoundException naming the
        // agent id.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.SWC_MAPPING));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        TrackedObject swcMappingTrackedObject = trackedObjectSearchService.findOneByCriteria(trackedObjectSearchCriteria, batchMode).orElseThrow(
            () -> new SwcMappingNotFoundException(String.format("Can't find SWC Mapping object for agent %s", agentId))
        );

        return getSwcMappingFromTrackedObject(swcMappingTrackedObject, batchMode);
    }

    private SwcMappingObjectDto getSwcMappingFromTrackedObject(TrackedObject swcMappingTrackedObject, boolean batchMode) {
        // The payload is loaded lazily only when it has not been initialized yet, using the same
        // batch mode as the search.
        if (swcMappingTrackedObject.getPayloadEntry() == null) {
            trackedObjectModelInitializationService.initPayload(swcMappingTrackedObject, batchMode);
        }
        try {
            // The decompressed payload is read as JSON, and an IOException is wrapped into the
            // unchecked ApplicationException so callers are not forced to handle it.
            return jsonObjectMapper.readValue(swcMappingTrackedObject.getPayloadEntry().getDecompressedPayload(), SwcMappingObjectDto.class);
        } catch (IOException ex) {
            throw new ApplicationException("Can't parse SWC Mapping: ", ex);
        }
    }
}
