/*
 * Serves REST endpoints scoped to one agent under /api/ctt/agent/{agentId}, covering
 * tracked-object search, name listings, starting and polling synchronizations, and shared-resource
 * create, update and detach. Every synchronization request built here goes through
 * sendRequestToCttSynchronizationFilteringRoute into a Camel route, with headers that carry the
 * agent id, the caller's organization id and batchMode false. Progress and results are read back
 * later from Hazelcast maps, keyed by the synchronization id or request id generated for the call.
 * A result from those maps is returned only when its organization id equals the caller's
 * organization, as read from userSearchService.
 */
package com.garravan.irt.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.CttTrackedObjectsSearchResultHandler;
import com.garravan.irt.changetracking.SharedResourceManagementService;
import com.garravan.irt.changetracking.dto.SyncObjectsRelatedToTicketRequest;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.response.SuggestedTypesResponse;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceRequest;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectDeletionService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.google.common.collect.ImmutableList;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.rest.dto.ResponseDto.create;

/**
 * Every handler resolves the caller's organization through the inherited userSearchService on each
 * request, so no per-request state is kept in this controller's fields.
 */
@Slf4j
@RestController
@RequestMapping(value = "/api/ctt/agent/{agentId}")
public class TrackedObjectControllerWithAgent extends TrackedObjectAbstractController {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final CttTrackedObjectsSearchResultHandler cttTrackedObjectsSearchResultHandler;
    private final CpiObjectService cpiObjectService;
    private final AgentSearchService agentSearchService;
    private final TrackedObjectsSynchronizationService trackedObjectsSynchronizationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final SharedResourceManagementService sharedResourceManagementService;
    /**
     * Used to hand synchronization and shared-resource work to Camel routes with
     * ExchangePattern.InOut; the same template serves all three route calls in this controller.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Gives access to the cluster maps cttAgentSynchronizationResults,
     * cttSynchronizationWaitingQueue, createOrAddSharedResourceToIFlowResultsMap and
     * updateSharedResourceResultsMap, which the polling endpoints read.
     */
    private final HazelcastInstance hazelcastInstance;

    public TrackedObjectControllerWithAgent(UserSearchService userSearchService,
                                            TrackedObjectDao trackedObjectDao,
                                            TrackedObjectSearchService trackedObjectSearchService,
                                            CttTrackedObjectsSearchResultHandler cttTrackedObjectsSearchResultHandler,
                                            CpiObjectService cpiObjectService,
                                            AgentSearchService agentSearchService,
                                            TrackedObjectsSynchronizationService trackedObjectsSynchronizationService,
                                            TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
                                            TrackedObjectDeletionService trackedObjectDeletionService,
                                            SharedResourceManagementService sharedResourceManagementService,
                                            ProducerTemplate producerTemplate,
                                            HazelcastInstance hazelcastInstance,
                                            UserDao userDao) {
        // userSearchService and userDao go only to the superclass; the handlers below reach
        // userSearchService as an inherited field.
        super(userSearchService, userDao);
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.cttTrackedObjectsSearchResultHandler = cttTrackedObjectsSearchResultHandler;
        this.cpiObjectService = cpiObjectService;
        this.agentSearchService = agentSearchService;
        this.trackedObjectsSynchronizationService = trackedObjectsSynchronizationService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.sharedResourceManagementService = sharedResourceManagementService;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Returns the latest tracked objects of the agent for the UI, using the handler overload that
     * takes a boolean, passed as false here.
     */
    @PostMapping(value = "/last", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastObjects(@PathVariable("agentId") String agentId,
                                      @RequestBody CttObjectSearchRequest searchRequest) {
        log.debug("GET /api/ctt/agent/{}/last", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = cttTrackedObjectsSearchResultHandler.getLastObjectsWithInformationForUI(
                agentId, searchRequest, organizationId, false
        );

        // The inherited substituteChangeByValue runs on the result's tracked objects, with the
        // organization id, before the response is built, so the JSON carries its changes.
        substituteChangeByValue(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId);

        // isAdminModeAvailable is true when the caller holds either ROLE_IRTAdmin or
        // ROLE_IRTManager, and false otherwise.
        return create().data(cttTrackedObjectsSearchResult)
            .customProperty("isAdminModeAvailable", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager"));
    }

    @GetMapping(value = "/swc-names/{registryType}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSwcNames(@PathVariable("agentId") String agentId, @PathVariable("registryType") String registryTypeString) {
        log.debug("GET /api/ctt/agent/{}/swc-names/{}", agentId, registryTypeString);
        // RegistryType.valueOf needs the exact enum constant name, so a path value such as a
        // lower-case spelling throws IllegalArgumentException before any lookup runs.
        List<String> swcNames = trackedObjectDao.getSwcNames(
            agentId,
            RegistryType.valueOf(registryTypeString),
            userSearchService.retrieveOrganizationId()
        );

        return create().data(swcNames);
    }

    @GetMapping(value = "/suggested-types", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSuggestedTypes(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/ctt/agent/{}/suggested-types", agentId);
        String organizationId = userSearchService.retrieveOrganizationId();
        // Named local so the false flag passed to the handler is readable; every other call in
        // this controller also passes batchMode false.
        boolean batchMode = false;
        SuggestedTypesResponse suggestedTypesResponse = cttTrackedObjectsSearchResultHandler.createSuggestedTypesResponse(
            agentId,
            organizationId,
            batchMode
        );

        return create().data(suggestedTypesResponse);
    }

    @PostMapping(value = "/sync", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto synchronizeWithAgent(@PathVariable("agentId") String agentId,
                                            @RequestBody CttSynchronizationRequest cttSynchronizationRequest) {
        log.info("POST /api/ctt/agent/{}/sync, Request body: {}", agentId, cttSynchronizationRequest);
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = cttSynchronizationRequest.getTrackedObjectsSynchronizationFilter();
        // A null filter or a non-CPI filter fails this pattern match and is forwarded unchanged.
        if (trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter) {
            // every CPI main object type without names is put into the filter with a null name set
            for (TrackedObjectType objectType : TrackedObjectType.getCpiMainObjectTypes()) {
                // isEmpty is true both for a missing key and for an empty name collection, so both
                // cases end up as a key mapped to null, while types with at least one name keep
                // their names.
                if (CollectionUtils.isEmpty(cpiTrackedObjectsSynchronizationFilter.getObjectTypeToObjectNamesMap().get(objectType))) {
                    cpiTrackedObjectsSynchronizationFilter.getObjectTypeToObjectNamesMap().put(objectType, null);
                }
            }
        }
        cttSynchronizationRequest.setSynchronizationId(UUID.randomUUID().toString()); // synchronizationId is needed to check progress of sync using /sync/:synchronizationId
        // The route call returns whatever the synchronization route replies with, and the
        // generated id lets the client poll /sync/{synchronizationId}.
        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }

    @PostMapping(value = "/sync-iflows-related-to-shared-resources/{sharedResourceId}", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncIFLowsRelatedToSharedResource(@PathVariable("agentId") String agentId,
                                                         @PathVariable("sharedResourceId") String sharedResourceId) {
        log.info("POST /api/ctt/agent/{}/sync-iflows-related-to-shared-resources/{}", agentId, sharedResourceId);

        // Looks up the tracked objects of the iFlows linked to the shared resource within the
        // caller's organization.
        List<TrackedObject> relatedIFlows = sharedResourceManagementService.getRelatedIFlows(sharedResourceId, userSearchService.retrieveOrganizationId());
        // These iFlows are synchronized without the forcible flag, unlike the ticket endpoint,
        // which takes that flag from its request body.
        return synchronizeByCpiObjectNames(agentId, relatedIFlows, false);
    }

    @PostMapping(value = "/sync-objects-related-to-ticket", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncObjectsRelatedToTicket(@PathVariable("agentId") String agentId,
                                                  @RequestBody SyncObjectsRelatedToTicketRequest syncObjectsRelatedToTicketRequest) {
        log.info("POST /api/ctt/agent/{}/sync-objects-related-to-ticket. Body: {}", agentId, syncObjectsRelatedToTicketRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        // The platform of the stored agent picks one of three branches: CPI, API management, or a
        // default PI-style request for any other platform.
        Agent agent = agentSearchService.getById(agentId, organizationId, false);
        if (Platform.CPI.equals(agent.getPlatform())) {
            // CPI objects come from the ticket in two ways: attached objects of a transportable
            // CPI type are taken directly, and attached local resources, excluding iFlow
            // configuration, are replaced by their transportable parents.
            Set<TrackedObject> cpiObjects = collectCpiOrApiManagementObjectsForSynchronization(
                agentId,
                syncObjectsRelatedToTicketRequest.getTicketId(),
                TrackedObjectType.getCpiTypesAllowedForTransport(),
                TrackedObjectType.getCpiLocalResourceTypesExcludingIFlowConfiguration(),
                organizationId
            );
            // An empty set means neither direct nor parent objects qualified; the exception text
            // lists the titles of the allowed types joined by ", " so the user sees what was
            // expected.
            if (CollectionUtils.isEmpty(cpiObjects)) {
                throw new ApplicationException(String.format(
                    "No objects of [%s] related to the ticket are not found so it doesn't make sense to do synchronization",
                    StringUtils.join(
                        Utils.getValuesList(TrackedObjectType.getCpiTypesAllowedForTransport(), TrackedObjectType::getTitle),
                        ", "
                    )
                ));
            }
            // The set is copied into a list only because synchronizeByCpiObjectNames takes a List,
            // so the order follows the HashSet and is unspecified.
            return synchronizeByCpiObjectNames(
                agentId,
                new ArrayList<>(cpiObjects),
                syncObjectsRelatedToTicketRequest.isSynchronizeTrackedObjectsForcibly()
            );
        } else if (Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            // Same collection as the CPI branch, but with API management transportable types as
            // main types and API management resource types as child types.
            Set<TrackedObject> apiManagementObjects = collectCpiOrApiManagementObjectsForSynchronization(
                agentId,
                syncObjectsRelatedToTicketRequest.getTicketId(),
                TrackedObjectType.getApiManagementTypesAllowedForTransport(),
                TrackedObjectType.getApiManagementResourceObjectTypes(),
                organizationId
            );
            if (CollectionUtils.isEmpty(apiManagementObjects)) {
                throw new ApplicationException(String.format(
                    "No objects of [%s] related to the ticket are not found so it doesn't make sense to do synchronization",
                    StringUtils.join(
                        Utils.getValuesList(TrackedObjectType.getApiManagementTypesAllowedForTransport(), TrackedObjectType::getTitle),
                        ", "
                    )
                ));
            }
            // The API management path builds its own filter from names and passes no forcible flag
            // from the request.
            return synchronizeByApiProxyNamesAndPackageNamesAndKeyValueMapNames(agentId, new ArrayList<>(apiManagementObjects));
        } else {
            // For other platforms the ticket's objects are not collected; the default request is
            // sent with the flags copied below, and the ticket id plays no part in it.
            CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createDefaultPiRequest();
            // Each setter copies one boolean flag from the incoming request unchanged; flags not
            // copied here keep the values createDefaultPiRequest gives them.
            cttSynchronizationRequest.setRebuildLinksForcefully(syncObjectsRelatedToTicketRequest.isRebuildLinksForcefully());
            cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects(syncObjectsRelatedToTicketRequest.isCheckMetadataOfAllExistentObjects());
            cttSynchronizationRequest.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(syncObjectsRelatedToTicketRequest.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects());
            cttSynchronizationRequest.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(syncObjectsRelatedToTicketRequest.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
            cttSynchronizationRequest.setSkipSynchronizationOfProTransport(syncObjectsRelatedToTicketRequest.isSkipSynchronizationOfProTransport());
            cttSynchronizationRequest.setSkipSynchronizationOfDataTypes(syncObjectsRelatedToTicketRequest.isSkipSynchronizationOfDataTypes());
            cttSynchronizationRequest.setSynchronizeUsedSapRepositoryObjects(syncObjectsRelatedToTicketRequest.isSynchronizeUsedSapRepositoryObjects());
            cttSynchronizationRequest.setSynchronizeAllDependentSapObjectsRecursively(syncObjectsRelatedToTicketRequest.isSynchronizeAllDependentSapObjectsRecursively());
            cttSynchronizationRequest.setSynchronizeOnlyIntegrationDirectoryObjects(syncObjectsRelatedToTicketRequest.isSynchronizeOnlyIntegrationDirectoryObjects());
            return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
        }
    }

    /**
     * Builds a CPI synchronization request from tracked objects. Example: an object of an allowed
     * non-package type named A with swcName P1, plus a PACKAGE object named P2, yields name A
     * under its own type, package names {P1, P2}, and request types {that type, PACKAGE,
     * URL_DOCUMENT, FILE_DOCUMENT}. With an empty list the request has no types, no registry types
     * and an empty package name set.
     */
    public ResponseDto synchronizeByCpiObjectNames(String agentId, List<TrackedObject> relatedCpiObjects, boolean synchronizeTrackedObjectsForcibly) {
        Set<String> packageTechnicalNames = new HashSet<>();
        // The filter collects object names per type; package names are gathered separately and set
        // once after the loop.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        Set<TrackedObjectType> trackedObjectTypes = new HashSet<>();
        for (TrackedObject trackedObject : relatedCpiObjects) {
            // The type is recorded before the allow check, so an object whose type cannot be named
            // in the filter still adds its type to the request's type list.
            trackedObjectTypes.add(trackedObject.getObjectType());
            if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(trackedObject.getObjectType())) {
                continue;
            }

            // Non-package objects are named under their own type, while a PACKAGE object
            // contributes only its name to the package name set.
            if (!TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());
                // Partner directory parameters and alternative partners also add the partner id,
                // derived from their name by PartnerDirectoryUtils, under PD_PARTNER, so the
                // owning partner is synchronized too.
                if (TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes().contains(trackedObject.getObjectType())) {
                    cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                        PartnerDirectoryUtils.retrievePidFromName(trackedObject.getName()),
                        TrackedObjectType.PD_PARTNER
                    );
                }
                // isNotEmpty skips both null and an empty swcName, so objects without a package
                // add nothing to the package set.
                if (StringUtils.isNotEmpty(trackedObject.getSwcName())) {
                    packageTechnicalNames.add(trackedObject.getSwcName());
                }
            } else {
                packageTechnicalNames.add(trackedObject.getName());
            }
        }

        // Document types go in only together with PACKAGE, and only when at least one package name
        // was found.
        if (!packageTechnicalNames.isEmpty()) {
            trackedObjectTypes.add(TrackedObjectType.PACKAGE);
            trackedObjectTypes.addAll(ImmutableList.of(TrackedObjectType.URL_DOCUMENT, TrackedObjectType.FILE_DOCUMENT));
        }

        // The filter receives its own HashSet copy of the names, and this call runs even when the
        // set is empty.
        cpiTrackedObjectsSynchronizationFilter.setTrackedObjectNames(new HashSet<>(packageTechnicalNames), TrackedObjectType.PACKAGE);
        // Registry types are taken from every input object, including ones whose type was skipped
        // by the filter check, and duplicates are merged by the set.
        Set<RegistryType> registryTypes = relatedCpiObjects.stream().map(TrackedObject::getRegistryType).collect(Collectors.toSet());

        CttSynchronizationRequest cttSynchronizationRequest = new CttSynchronizationRequest();
        // A fresh id is set so the client can poll /sync/{synchronizationId} for this run.
        cttSynchronizationRequest.setSynchronizationId(UUID.randomUUID().toString());
        cttSynchronizationRequest.setRegistryTypes(new ArrayList<>(registryTypes));
        cttSynchronizationRequest.setTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        cttSynchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);
        cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(synchronizeTrackedObjectsForcibly);
        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }

    /**
     * Finds a synchronization by id: first in the running-results map, then in the agent's waiting
     * queue. It refreshes elapsed time and unfinished item counts before returning.
     */
    @GetMapping(value = "/sync/{synchronizationId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSynchronizationResult(@PathVariable("agentId") String agentId,
                                                @PathVariable("synchronizationId") String synchronizationId) {
        log.info("GET /api/ctt/agent/{}/sync/{}", agentId, synchronizationId);
        String organizationId = userSearchService.retrieveOrganizationId();
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap(
            "cttAgentSynchronizationResults"
        );
        // A running or finished synchronization is stored under its synchronization id in
        // cttAgentSynchronizationResults.
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        if (synchronizationResult == null) {
            IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap(
                "cttSynchronizationWaitingQueue"
            );

            // The waiting queue is keyed by agent id, not synchronization id, so a queued request
            // is found by a linear scan of that agent's list comparing getSynchronizationResultId.
            List<CttSynchronizationResult> cttSynchronizationResultsInWaitingQueue = cttSynchronizationWaitingQueue.get(agentId);
            if (CollectionUtils.isNotEmpty(cttSynchronizationResultsInWaitingQueue)) {
                for (CttSynchronizationResult cttSynchronizationResultInWaitingQueue : cttSynchronizationResultsInWaitingQueue) {
                    if (cttSynchronizationResultInWaitingQueue.getSynchronizationResultId().equals(synchronizationId)) {
                        synchronizationResult = cttSynchronizationResultInWaitingQueue;
                        break;
                    }
                }
            }
        }

        // A missing result and one owned by another organization produce the same error, so the
        // caller cannot tell whether the id exists elsewhere.
        if (synchronizationResult == null || !organizationId.equals(synchronizationResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Synchronization result %s wasn't found!", synchronizationId));
        }
        // Elapsed time is the current System.nanoTime minus the stored start time, recomputed on
        // every poll; for example, a start of 1,000 and a current reading of 5,000 give 4,000.
        synchronizationResult.setTimePassed(System.nanoTime() - synchronizationResult.getStartTime());
        // Only items whose synchronization is not finished are refreshed; finished items are
        // returned as stored.
        for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
            if (!resultItem.isSynchronizationFinished()) {
                // aggregateProcessedObjects collects the current progress for this synchronization
                // id and object type.
                List<CttSynchronizationResultItem> updatedItems = trackedObjectsSynchronizationService.aggregateProcessedObjects(
                    synchronizationId,
                    resultItem.getObjectType()
                );
                for (CttSynchronizationResultItem updatedItem : updatedItems) {
                    // Every updated item is stored under the same key, the original item's type
                    // title, so when several are returned the last one is the one that remains in
                    // objectsInfo.
                    synchronizationResult.getObjectsInfo().put(resultItem.getObjectTypeTitle(), updatedItem);
                }
                // After the per-type entries are replaced, the service merges the same updated
                // items into the overall result, so result-level figures follow the refreshed
                // items.
                trackedObjectsSynchronizationService.mergeSynchronizationResultItemToSynchronizationResult(
                    synchronizationResult,
                    resultItem.getObjectType(),
                    updatedItems
                );
            }
        }
        return create().data(synchronizationResult);
    }

    @GetMapping(value = "/cpi-packages", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiPackages(@PathVariable("agentId") String agentId) {
        log.info("GET /api/ctt/agent/{}/cpi-packages", agentId);
        // Package names come from the CPI object service for this agent in the caller's
        // organization.
        List<String> packageNames = cpiObjectService.getAllPackageNames(agentId, userSearchService.retrieveOrganizationId());
        return create().data(packageNames);
    }

    /**
     * Limited to IRT administrators and managers; it removes every tracked object of the agent in
     * the caller's organization together with the objects that relate to them.
     */
    @DeleteMapping(value = "/clear", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto clearCttRegistryForAgent(@PathVariable("agentId") String agentId) {
        log.info("POST /api/ctt/agent/{}/clear", agentId);
        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, userSearchService.retrieveOrganizationId());
        return create().message("All tracked objects were deleted for chosen agent");
    }

    /**
     * Searches the agent's tracked objects, scanning payloads only when requested, and fails early
     * if the agent is not found in the caller's organization.
     */
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto search(@PathVariable("agentId") String agentId,
                              @RequestBody CttObjectSearchRequest searchRequest) {
        log.debug("POST /api/ctt/agent/{}/search RequestBody: {}", agentId, searchRequest);
        String organizationId = userSearchService.retrieveOrganizationId();
        Agent agent = agentSearchService.getById(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        // The filter is rebuilt from trackedObjectsRequest with the caller's organization id, so
        // any filter sent in the body is overwritten.
        searchRequest.setTrackedObjectFilter(searchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));
        // Registry types come from the agent's platform, which limits the search to the registries
        // that platform uses.
        List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());

        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;
        // Payload search runs only when the query has non-whitespace text and searchInPayloads is
        // set; a blank query, or the flag off, falls back to the latest-objects listing.
        if (StringUtils.isNotBlank(searchRequest.getSearchQuery()) && searchRequest.isSearchInPayloads()) {
            cttTrackedObjectsSearchResult = cttTrackedObjectsSearchResultHandler.searchObjects(
                agentId,
                registryTypes,
                searchRequest,
                organizationId
            );
        } else {
            // This overload takes the registry types of the agent's platform, unlike
            // getLastObjects, which uses the overload with a boolean flag.
            cttTrackedObjectsSearchResult = cttTrackedObjectsSearchResultHandler.getLastObjectsWithInformationForUI(
                agentId,
                registryTypes,
                searchRequest,
                organizationId
            );
        }

        // The same substitution as in getLastObjects runs on whichever result was produced.
        substituteChangeByValue(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId);

        return create().data(cttTrackedObjectsSearchResult);
    }

    /**
     * Starts creating a shared resource, or adding an existing one, to an iFlow. It returns a
     * generated request id that the client passes to the matching result endpoint to poll.
     */
    @PostMapping(value = "/create-or-add-shared-resource", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createOrAddSharedResourceToIFlow(@PathVariable("agentId") String agentId,
                                                        @RequestBody CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest) {
        log.info("POST /api/ctt/agent/{}/create-or-add-shared-resource, Request body: {}", agentId, createOrAddSharedResourceToIFlowRequest);
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        // The request object is sent both as a header and as the message body, so the route can
        // read it from either.
        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);

        // A direct endpoint runs the route in the calling thread, so this call returns when the
        // route hands control back; its reply is not used and the response carries only the
        // request id.
        producerTemplate.sendBodyAndHeaders(
            "direct:createOrAddSharedResourceToIFlowEntryPoint",
            ExchangePattern.InOut,
            createOrAddSharedResourceToIFlowRequest,
            headers
        );
        String message;
        // The message depends only on the request's createNewResource flag, not on what the route
        // did.
        if (createOrAddSharedResourceToIFlowRequest.isCreateNewResource()) {
            message = "Creation shared resource was successfully started";
        } else {
            message = "Addition shared resource was successfully started";
        }
        return create().data(requestId).message(message);
    }

    /**
     * Polls the outcome of a create-or-add call by the request id it returned; the agent id is
     * used only in the log line.
     */
    @GetMapping(path = "/create-or-add-shared-resource/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getCreationOrAdditionSharedResourceToIFlowResult(@PathVariable("agentId") String agentId,
                                                                        @PathVariable("requestId") String requestId) {
        log.debug("GET /api/ctt/agent/{}/create-or-add-shared-resource/result/{}", agentId, requestId);
        IMap<String, CreateOrAddSharedResourceToIFlowResult> createOrAddSharedResourceToIFlowResultsMap =
            hazelcastInstance.getMap("createOrAddSharedResourceToIFlowResultsMap");
        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(
            requestId
        );

        // A missing entry and one from another organization raise the same error, so results stay
        // visible only to their own organization.
        if (createOrAddSharedResourceToIFlowResult == null || !userSearchService.retrieveOrganizationId()
            .equals(createOrAddSharedResourceToIFlowResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find AddSharedResourceToIFlowResult with requestId = %s", requestId));
        }
        return create().data(createOrAddSharedResourceToIFlowResult);
    }


    /**
     * Starts a shared-resource update the same way as create-or-add, with its own route and header
     * name, and returns the request id for polling.
     */
    @PostMapping(value = "/update-shared-resource", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateSharedResource(@PathVariable("agentId") String agentId,
                                            @RequestBody UpdateSharedResourceRequest updateSharedResourceRequest) {
        log.info("POST /api/ctt/agent/{}/update-shared-resource, Request body: {}", agentId, updateSharedResourceRequest);
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("updateSharedResourceRequest", updateSharedResourceRequest);

        // As with create-or-add, the route reply is not used; the outcome is read later from
        // updateSharedResourceResultsMap.
        producerTemplate.sendBodyAndHeaders(
            "direct:updateSharedResourceEntryPoint",
            ExchangePattern.InOut,
            updateSharedResourceRequest,
            headers
        );
        return create().data(requestId).message("Updating shared resource was successfully started");
    }

    @GetMapping(path = "/update-shared-resource/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getUpdatingSharedResourceResult(@PathVariable("agentId") String agentId,
                                                       @PathVariable("requestId") String requestId) {
        log.debug("GET /api/ctt/agent/{}/update-shared-resource/result/{}", agentId, requestId);
        IMap<String, UpdateSharedResourceResult> updateSharedResourceResultsMap = hazelcastInstance.getMap("updateSharedResourceResultsMap");
        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);

        // The same organization check as the create-or-add result: the entry must exist and belong
        // to the caller's organization.
        if (updateSharedResourceResult == null || !userSearchService.retrieveOrganizationId()
            .equals(updateSharedResourceResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find UpdateSharedResourceResult with requestId = %s", requestId));
        }
        return create().data(updateSharedResourceResult);
    }

    /**
     * Limited to IRT administrators and managers; the detach acts on the resource id within the
     * caller's organization, and the agent id appears only in the log.
     */
    @DeleteMapping(value = "/{resourceId}/detach-shared-resource", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachResourceFromSharedResource(@PathVariable("agentId") String agentId,
                                                        @PathVariable("resourceId") String resourceId) {
        log.info("POST /api/ctt/agent/{}/{}/detach-shared-resource", agentId, resourceId);
        cpiObjectService.detachResourceFromSharedResource(resourceId, userSearchService.retrieveOrganizationId());
        return create().message("Shared resource was successfully detached.");
    }

    /**
     * Picks the ticket's objects to synchronize. Attached objects of a main type are taken as they
     * are. Attached objects of a child type are replaced by those of their parents that have a
     * main type. Objects of any other type are ignored. An object of a type in both lists counts
     * as main, because that check comes first.
     */
    private Set<TrackedObject> collectCpiOrApiManagementObjectsForSynchronization(String agentId,
                                                                                  String ticketId,
                                                                                  List<TrackedObjectType> mainTrackedObjectTypes,
                                                                                  List<TrackedObjectType> childrenTrackedObjectTypes,
                                                                                  String organizationId) {
        List<TrackedObject> attachedTrackedObjects = ticketTrackedObjectsSearchService.getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(
            ticketId, agentId, organizationId
        );
        Set<TrackedObject> trackedObjectsForSync = new HashSet<>();
        List<String> childrenObjectsIds = new ArrayList<>();
        for (TrackedObject attachedTrackedObject : attachedTrackedObjects) {
            TrackedObjectType trackedObjectType = attachedTrackedObject.getObjectType();
            if (mainTrackedObjectTypes.contains(trackedObjectType)) {
                trackedObjectsForSync.add(attachedTrackedObject);
            } else if (childrenTrackedObjectTypes.contains(trackedObjectType)) {
                childrenObjectsIds.add(attachedTrackedObject.getId());
            }
        }

        // Parents are looked up even when no child ids were found, in which case the list passed
        // in is empty.
        List<TrackedObject> parentTrackedObjects = trackedObjectSearchService.getAllParentObjects(childrenObjectsIds, organizationId, false);
        // CollectionUtils.filter removes in place every parent whose type is not a main type, so
        // parents of an unrelated kind never reach the synchronization.
        CollectionUtils.filter(parentTrackedObjects, parentTrackedObject -> mainTrackedObjectTypes.contains(parentTrackedObject.getObjectType()));
        trackedObjectsForSync.addAll(parentTrackedObjects);
        return trackedObjectsForSync;
    }

    /**
     * Sends the request with a null body; the route reads the request, agent and organization from
     * headers, and its InOut reply becomes the response data.
     */
    private ResponseDto sendRequestToCttSynchronizationFilteringRoute(@PathVariable("agentId") String agentId, CttSynchronizationRequest cttSynchronizationRequest) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        // The organization is taken from the current caller at send time, so all synchronization
        // paths run under the requesting user's organization.
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("synchronizationRequest", cttSynchronizationRequest);
        Object synchronizationResult = producerTemplate.sendBodyAndHeaders(
            Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
            ExchangePattern.InOut,
            null,
            headers
        );
        return create().data(synchronizationResult);
    }

    /**
     * Splits API management objects into API proxy names and key value map names and sends them as
     * the filter of a default API management request.
     */
    private ResponseDto synchronizeByApiProxyNamesAndPackageNamesAndKeyValueMapNames(String agentId, List<TrackedObject> relatedApiManagementObjects) {
        Set<String> apiProxyTrackedObjectNames = new HashSet<>();
        Set<String> keyValueMapTrackedObjectNames = new HashSet<>();
        for (TrackedObject trackedObject : relatedApiManagementObjects) {
            // Every object that is not an API_PROXY is treated as a key value map name; the caller
            // only passes objects of the allowed API management types.
            if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                apiProxyTrackedObjectNames.add(trackedObject.getName());
            } else {
                keyValueMapTrackedObjectNames.add(trackedObject.getName());
            }
        }

        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createDefaultApiMgmtRequest();
        ApiManagementTrackedObjectsSynchronizationFilter apiMgmtTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter(
            apiProxyTrackedObjectNames,
            keyValueMapTrackedObjectNames
        );
        // Only the filter is replaced; all other settings of the request keep the values from
        // createDefaultApiMgmtRequest.
        cttSynchronizationRequest.setTrackedObjectsSynchronizationFilter(apiMgmtTrackedObjectsSynchronizationFilter);

        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }

}
