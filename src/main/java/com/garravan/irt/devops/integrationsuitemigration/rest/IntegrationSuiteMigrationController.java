/*
 * Exposes a JSON REST API for migration work under one base path, where each handler logs the
 * request, gets the caller's organization id from UserSearchService, hands off to a service or
 * search component, and wraps the result in a ResponseDto. Overview and custom-mapping reads and
 * updates go to IntegrationSuiteMigrationService. Ancestor suggestions query tracked objects
 * directly. External configurations come from a chain: an iflow lookup, then its configuration
 * object, then the configuration facade. Only the update endpoint is limited by role, and the
 * controller keeps no state beyond its injected collaborators.
 */
package com.garravan.irt.devops.integrationsuitemigration.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetCustomMappingDataListRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.SuggestAncestorsRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Slf4j
@RestController
@RequestMapping("/api/integration-suite-migration")
public class IntegrationSuiteMigrationController {

    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    private final UserSearchService userSearchService;

    /**
     * All four collaborators arrive through the constructor and are stored in final fields, so
     * nothing changes on the controller between requests.
     */
    public IntegrationSuiteMigrationController(
        IntegrationSuiteMigrationService integrationSuiteMigrationService,
        TrackedObjectSearchService trackedObjectSearchService,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        UserSearchService userSearchService) {

        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.userSearchService = userSearchService;
    }

    /**
     * POST is used for a read so the two landscape ids can travel in a JSON body. The organization
     * id always comes from the current user and never from the body, which keeps the result inside
     * the caller's organization.
     */
    @PostMapping(
        value = "/overview",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOverview(@RequestBody GetMigrationOverviewRequest request) {
        log.debug("POST /api/integration-suite-migration/overview. Request body: {}", request);
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(integrationSuiteMigrationEntities);
    }

    /**
     * Takes the migration landscape id and a list of tracked object ids from the body, and scopes
     * them to the caller's organization the same way as the overview.
     */
    @PostMapping(
        value = "/custom-mapping-data",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCustomMappingDataList(@RequestBody GetCustomMappingDataListRequest request) {
        log.debug("POST /api/integration-suite-migration/custom-mapping-data. Request body: {}", request);
        List<CustomMappingData> customMappingDataList = integrationSuiteMigrationService.getCustomMappingDataList(
            request.getMigrationCompositeLandscapeId(),
            request.getTrackedObjectIds(),
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(customMappingDataList);
    }

    /**
     * Spring Security rejects callers without one of the two listed roles before the body runs.
     * Success returns only a message and no data, so clients must reload the mappings to see the
     * change.
     */
    @PutMapping(
        value = "/update-custom-mappings",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCustomMappings(@RequestBody UpdateCustomMappingsRequest request) {
        log.debug("PUT /api/integration-suite-migration/update-custom-mappings. Request body: {}", request);
        integrationSuiteMigrationService.updateCustomMappings(request, userSearchService.retrieveOrganizationId());
        return ResponseDto.create().message("Custom mappings were successfully updated");
    }

    @PostMapping(
        value = "/suggest-ancestors",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchSuggestedAncestors(@RequestBody SuggestAncestorsRequest request) {
        log.debug("POST /api/integration-suite-migration/suggest-ancestors. Request body: {}", request);
        // The criteria are bound to the caller's organization and the requested names, limited to
        // the CPI iflow type, with the last-objects flag set and deleted objects excluded.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(userSearchService.retrieveOrganizationId());
        trackedObjectSearchCriteria.setObjectNames(request.getTrackedObjectNames());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        return ResponseDto.create().data(trackedObjects);
    }

    @GetMapping(
        value = "/cpi-external-configurations/{iflowId}",
        produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiExternalConfigurations(@PathVariable("iflowId") String iflowId) {
        log.debug("GET /api/integration-suite-migration/cpi-external-configurations/{}", iflowId);
        // The batch flag is fixed to false and passed to all three lookups below, so they all run
        // in the same mode.
        boolean batchMode = false;
        String organizationId = userSearchService.retrieveOrganizationId();
        // The path variable is resolved together with the caller's organization id, so an iflow id
        // is looked up only within that organization.
        TrackedObject iFlowTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
            iflowId,
            organizationId,
            batchMode
        );
        // Each step feeds the next: the configuration tracked object is derived from the iflow
        // object, and its stored external configurations are then read from the database through
        // the facade.
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlowTrackedObject, batchMode);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(
            iFlowConfigurationTrackedObject,
            batchMode
        );
        // A null list from the facade becomes an empty list, so the data field always carries an
        // array.
        return ResponseDto.create().data(cpiExternalConfigurations != null ? cpiExternalConfigurations : Collections.emptyList());
    }
}
