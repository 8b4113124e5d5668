/*
 * Builds, sends and tracks the agent synchronizations that a transport process needs before and
 * after its objects are moved. For the initial stage it derives per-system name filters from the
 * transport items and builds requests for the target and source agents, and for locked-version
 * composite workflows also for the preceding landscape's target. It then merges the requests of
 * all processes by agent id and sends them one by one to the filtering route. Each request carries
 * a DESTINATION header and the ids of the processes it serves; finish events use those ids to
 * record progress on each process and to return the processes with no unfinished requests left.
 * Afterwards result items are rebound to fresh tracked objects, and post-synchronization requests
 * for target agents are prepared, consolidated per agent and written back into the route header.
 * TransportProcess holds the shared state: stage, related and finished request ids, finish events
 * and the progress log.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;
import com.garravan.irt.devops.transport.transportprocess.domain.apimgmt.TransportedApiManagementObject;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.buildIdToObjectsMapFromList;
import static com.garravan.commons.Utils.buildMultiValueMapFromList;
import static com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS;
import static com.garravan.irt.common.model.enumeration.TransportType.WEB_SERVICE;
import static com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils.retrievePidFromName;
import static com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils.createNewTechnicalName;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@Slf4j
@Service
class TransportProcessSynchronizationService {

    /**
     * Value of the DESTINATION finish-event header on every initial request built here, for
     * target, source and preceding agents alike; on this Camel SEDA endpoint,
     * purgeWhenStopping=true drops messages still queued when it stops.
     */
    public static final String DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION = "seda:performTransportAfterInitialSynchronization?purgeWhenStopping=true";

    /**
     * Same header value, set on the request built by preparePostSynchronizationRequests.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishTransportAfterPostSynchronization";
    /**
     * Loads the target landscape that createNewTechnicalName and createNewApiManagementObjectId
     * receive when deriving target-side names.
     */
    private final LandscapeDao landscapeDao;

    /**
     * Read only for the organization default that decides whether PRO requests skip data types.
     */
    private final PropertyDao propertyDao;

    /**
     * Finds the iFlow configuration tracked object of each source iFlow and loads the preceding
     * transport's target tracked objects.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Gives access to stored transport processes by request id; finish events change processes
     * only through its updater callbacks.
     */
    private final TransportProcessManager transportProcessManager;

    /**
     * Called per process after initial synchronization, before result items are rebound to the
     * items' tracked objects.
     */
    private final TransportModelInitializationService transportModelInitializationService;

    /**
     * Camel producer that sends each initial request to the filtering route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Resolves the preceding landscape's target agent when it is neither the source nor the target
     * agent.
     */
    private final AgentSearchService agentSearchService;

    /**
     * Spring injects every collaborator through this constructor; each is kept in a final field.
     */
    public TransportProcessSynchronizationService(
        LandscapeDao landscapeDao,
        PropertyDao propertyDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TransportProcessManager transportProcessManager,
        TransportModelInitializationService transportModelInitializationService,
        ProducerTemplate producerTemplate,
        AgentSearchService agentSearchService
    ) {
        this.landscapeDao = landscapeDao;
        this.propertyDao = propertyDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.transportProcessManager = transportProcessManager;
        this.transportModelInitializationService = transportModelInitializationService;
        this.producerTemplate = producerTemplate;
        this.agentSearchService = agentSearchService;
    }

    /**
     * Entry point of the initial stage: builds the merged requests for all processes, runs
     * syncResult on them, then sends each request and returns the list that was sent. Every
     * message gets the organization id and batch flag of the one passed request, whatever the
     * processes hold.
     */
    public List<CttSynchronizationRequest> startInitialSynchronization(
        List<TransportProcess> transportProcesses, AbstractProcessRequest request
    ) {
        // Also sets each process's stage and related request ids as a side effect.
        List<CttSynchronizationRequest> initialSynchronizationRequests = createInitialSynchronizationRequests(transportProcesses);
        // syncResult runs on each process after its stage and related ids are set and before any
        // request is sent.
        transportProcesses.forEach(AbstractProgressResult::syncResult);
        log.debug(
            "Prepared {} initial synchronization requests {} request {}",
            initialSynchronizationRequests.size(),
            request.getClass().getSimpleName(),
            request
        );
        // With an empty list nothing is sent; each process has then already logged that the stage
        // will be skipped.
        initialSynchronizationRequests.forEach(
            synchronizationRequest -> {
                log.debug("Sending synchronization request: {}", synchronizationRequest);
                // Routing data travels beside the body: target agent id, the caller's
                // organization, the request itself and the batch-SQL flag.
                Map<String, Object> headers = new HashMap<>();
                headers.put("agentId", synchronizationRequest.getAgentId());
                headers.put("organizationId", request.getOrganizationId());
                headers.put("synchronizationRequest", synchronizationRequest);
                headers.put("batchMode", request.isUseBatchSqlSession());
                // requestBodyAndHeaders is Camel's request-reply call, so each send blocks until
                // the route replies and requests go out one after another in list order.
                producerTemplate.requestBodyAndHeaders(
                    Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
                    synchronizationRequest,
                    headers
                );
            }
        );
        return initialSynchronizationRequests;
    }

    /**
     * Called per finish event of an initial synchronization; returns only the processes that, once
     * this event is recorded, report no unfinished synchronization requests, so the caller
     * continues exactly those.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(
        SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug(
            "#extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}",
            synchronizationFinishedEvent
        );
        List<TransportProcess> transportProcessesWithFinishedInitialSynchronization = new ArrayList<>();
        // The event's TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS header names the processes the
        // finished request served; a merged request may name several, and each is updated
        // separately.
        for (String requestId : extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent)) {
            // Recording the event and checking completeness run in the same updater callback, so
            // the check already counts this event.
            transportProcessManager.updateTransportProcessWithGlobalLock(
                requestId,
                transportProcess -> {
                    // Stored before the check below so this event counts as finished; the whole
                    // event is also kept on the process.
                    transportProcess.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                    transportProcess.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
                    // The duration is divided by 1_000_000 to print milliseconds: 2_500_000_000
                    // logs as 2500 ms, and the long division truncates, so 999_999 logs as 0 ms.
                    transportProcess.logProgress(
                        String.format(
                            "Initial synchronization of %s took %d ms",
                            synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                            synchronizationFinishedEvent.getSynchronizationResult().getDuration() / 1_000_000L
                        )
                    );
                    // A process still waiting on other related requests is not returned; a later
                    // event for it repeats this check.
                    if (!transportProcess.hasUnfinishedSynchronizationRequests()) {
                        transportProcessesWithFinishedInitialSynchronization.add(transportProcess);
                    } else {
                        log.debug(
                            "Skipping synchronization result {}, because it is not the last for transport process {}.",
                            synchronizationFinishedEvent,
                            transportProcess.getRequestId()
                        );
                    }
                }
            );
        }
        return transportProcessesWithFinishedInitialSynchronization;
    }

    /**
     * Post-synchronization counterpart: no finished ids are recorded and no completeness check is
     * made, so every process named in the event is returned once its duration is logged. It calls
     * updateTransportProcess rather than the global-lock variant.
     */
    public List<TransportProcess> extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(
        SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug(
            "#extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}",
            synchronizationFinishedEvent
        );
        List<TransportProcess> transportProcessesWithFinishedPostSynchronization = new ArrayList<>();
        for (String requestId : extractTransportRequestIdsFromSynchronizationEvent(synchronizationFinishedEvent)) {
            transportProcessManager.updateTransportProcess(
                requestId,
                transportProcess -> {
                    transportProcess.logProgress(
                        String.format(
                            "Post synchronization of %s took %d ms",
                            synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                            synchronizationFinishedEvent.getSynchronizationResult().getDuration() / 1_000_000L
                        )
                    );
                    // Added unconditionally, unlike the initial path.
                    transportProcessesWithFinishedPostSynchronization.add(transportProcess);
                }
            );
        }
        return transportProcessesWithFinishedPostSynchronization;
    }

    /**
     * Runs after initial synchronization: per process it hands the items to
     * initTrackedObjectsForTransportItems, then rebinds result items' source and previous tracked
     * objects to the item objects with the same id. Any exception stops the remaining processes
     * and is rethrown as IllegalStateException carrying the exception's short message.
     */
    public void updateTrackedObjectVersionsAfterInitialSynchronization(List<TransportProcess> transportProcesses) {
        try {
            transportProcesses.forEach(
                transportProcess -> {
                    StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
                    transportModelInitializationService.initTrackedObjectsForTransportItems(
                        startTransportProcessRequest.getTransport().getTransportItems(),
                        startTransportProcessRequest.getOrganizationId(),
                        startTransportProcessRequest.isUseBatchSqlSession()
                    );
                    // Map from tracked object id to the item's object; items without an object are
                    // dropped and distinct() removes repeated equal objects, while two unequal
                    // objects sharing an id make toMap throw IllegalStateException, which the
                    // catch below rewraps.
                    Map<String, TrackedObject> trackedObjects = startTransportProcessRequest.getTransport()
                        .getTransportItems()
                        .stream()
                        .map(TransportItem::getTrackedObject)
                        .filter(Objects::nonNull)
                        .distinct()
                        .collect(Collectors.toMap(TrackedObject::getId, Function.identity()));
                    // Only the id of the current reference is used; if no item holds an object
                    // with that id, get returns null and the reference becomes null.
                    transportProcess.getResultItems()
                        .forEach(
                            objectTransportContext -> {
                                if (objectTransportContext.getSourceTrackedObject() != null) {
                                    objectTransportContext.setSourceTrackedObject(
                                        trackedObjects.get(objectTransportContext.getSourceTrackedObject().getId())
                                    );
                                }
                                if (objectTransportContext.getPrevTrackedObject() != null) {
                                    objectTransportContext.setPrevTrackedObject(
                                        trackedObjects.get(objectTransportContext.getPrevTrackedObject().getId())
                                    );
                                }
                            }
                        );
                    // syncResult runs per process once its result items are rebound.
                    transportProcess.syncResult();
                }
            );
        } catch (Exception ex) {
            throw new IllegalStateException(
                "Error occurred during update of tracked object versions after initial synchronization: "
                    + ExceptionUtils.getMessage(ex),
                ex
            );
        }
    }

    /**
     * Builds the single post-synchronization request of one process, aimed at its target agent, or
     * returns an empty list when nothing was transported.
     */
    public List<CttSynchronizationRequest> preparePostSynchronizationRequests(TransportProcess transportProcess) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        List<TransportedObject> transportedObjects = transportProcess.getTransportedObjects();
        // An empty transported-object list gives an empty request list, with no filter or request
        // built.
        if (transportedObjects.isEmpty()) {
            return new ArrayList<>();
        }
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = null;
        // The filter follows the target agent's platform; for platforms other than CPI and
        // API_MANAGEMENT it stays null and the request carries no name filter.
        switch (startTransportProcessRequest.getTargetAgent().getPlatform()) {
            case CPI -> trackedObjectsSynchronizationFilter = createCpiSynchronizationFilter(transportedObjects);
            case API_MANAGEMENT -> trackedObjectsSynchronizationFilter = createApiMgmtSynchronizationFilter(transportedObjects);
            default -> {
            }
        }
        // Groups all items by landscape item id to pick out the source landscape item's items;
        // that key must be present, since the loop below iterates the list directly.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = buildMultiValueMapFromList(
            startTransportProcessRequest.getTransport().getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(
            startTransportProcessRequest.getSourceLandscapeItem().getId()
        );
        // Both sets come only from the source landscape item's items; e.g., three items of two
        // object types that map to one registry type give two object types and one registry type.
        Set<RegistryType> registryTypes = new HashSet<>();
        Set<TrackedObjectType> trackedObjectTypes = new HashSet<>();
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObjectType trackedObjectType = sourceTransportItem.getTrackedObjectType();
            registryTypes.add(trackedObjectType.registryType());
            trackedObjectTypes.add(trackedObjectType);
        }
        // Same builder as the initial requests, but with the post-synchronization destination; PRO
        // flags are applied there too.
        CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            transportProcess,
            startTransportProcessRequest.getTargetAgent(),
            trackedObjectsSynchronizationFilter,
            registryTypes,
            DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        // A CLOUD_TPM registry among the source items forces integration-advisory objects to be
        // synchronized as well.
        if (registryTypes.contains(RegistryType.CLOUD_TPM)) {
            cttSynchronizationRequest.setSynchronizeIntegrationAdvisoryObjectsForcibly(true);
        }
        // The distinct object types go to setClearLastChangeDateOfTrackedObjectTypes as a new
        // list.
        cttSynchronizationRequest.setClearLastChangeDateOfTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        cttSynchronizationRequests.add(cttSynchronizationRequest);
        // Returned in a mutable list holding just this one request.
        return cttSynchronizationRequests;
    }

    /**
     * Camel bean method: the body is the batch of processes and the postSynchronizationRequests
     * header holds the per-process requests. It merges them to one request per agent, points every
     * process at the merged ids, and replaces the header list's contents with the merged requests.
     */
    public void aggregatePostSynchronizationRequests(
        @Body List<TransportProcess> transportProcesses,
        @Header("postSynchronizationRequests") List<CttSynchronizationRequest> postSynchronizationRequests
    ) {
        log.debug(
            "#aggregatePostSynchronizationRequests: processes count: {}, post synchronization requests to aggregate: {}",
            transportProcesses.size(),
            postSynchronizationRequests
        );
        // Groups by agent id; e.g., r1 and r2 for agent A and r3 for agent B give A to [r1, r2]
        // and B to [r3].
        Map<String, List<CttSynchronizationRequest>> agentIdToCttSynchronizationRequests = buildIdToObjectsMapFromList(
            postSynchronizationRequests,
            CttSynchronizationRequest::getAgentId
        );
        // Captured before merging, so these ids can be removed from the processes once the merged
        // requests take their place.
        List<String> preparedPostSynchronizationRequestIds = postSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toList());
        List<CttSynchronizationRequest> consolidatedPostSynchronizationRequests = new ArrayList<>();
        // One merged request per agent: in the example above, A yields a copy of r1 merged with
        // r2, and B a copy of r3.
        for (Map.Entry<String, List<CttSynchronizationRequest>> entry : agentIdToCttSynchronizationRequests.entrySet()) {
            List<CttSynchronizationRequest> cttSynchronizationRequestsForAgent = entry.getValue();
            CttSynchronizationRequest consolidatedSynchronizationRequest = null;
            for (CttSynchronizationRequest cttSynchronizationRequestForAgent : cttSynchronizationRequestsForAgent) {
                if (consolidatedSynchronizationRequest == null) {
                    // The first request is copied so mergeWith works on the copy, not on the
                    // element of the header list.
                    consolidatedSynchronizationRequest = cttSynchronizationRequestForAgent.copy();
                    continue;
                }
                consolidatedSynchronizationRequest.mergeWith(cttSynchronizationRequestForAgent);
            }
            consolidatedPostSynchronizationRequests.add(consolidatedSynchronizationRequest);
        }
        List<String> consolidatedPostSynchronizationRequestIds = consolidatedPostSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toList());
        for (TransportProcess transportProcess : transportProcesses) {
            // Every prepared id is removed from every process, not only its own, and then all
            // merged ids are added, so each process in the batch is related to every merged
            // request.
            preparedPostSynchronizationRequestIds.forEach(transportProcess.getRelatedSynchronizationRequests()::remove);
            transportProcess.getRelatedSynchronizationRequests().addAll(consolidatedPostSynchronizationRequestIds);
            // An empty merged list means no post request at all, which is logged as a skipped
            // stage.
            if (!consolidatedPostSynchronizationRequests.isEmpty()) {
                transportProcess.logProgress(
                    String.format("Prepared %d post-synchronization requests", consolidatedPostSynchronizationRequests.size())
                );
            } else {
                transportProcess.logProgress("Post-synchronization is not required, stage will be skipped");
            }
            transportProcess.syncResult();
        }
        // Replacement in place: the list object passed as the header stays the same, so any holder
        // of it now sees only the merged requests.
        postSynchronizationRequests.clear();
        postSynchronizationRequests.addAll(consolidatedPostSynchronizationRequests);
    }

    /**
     * Reads the process request ids carried by a finished synchronization.
     * prepareCttSynchronizationRequestForAgent stores the value as an ArrayList of request ids,
     * and it is cast back unchecked; an event without the header yields null.
     */
    public List<String> extractTransportRequestIdsFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug(
            "#extractTransportRequestIdsFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}",
            synchronizationFinishedEvent
        );
        return (List<String>) synchronizationFinishedEvent.getEventHeaders().get(TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name());
    }

    /**
     * Builds the initial requests of every process, merges them by agent id across processes, and
     * gives each process the ids of the merged requests that serve it. Stage and related ids are
     * changed on the processes here; syncResult is left to the caller.
     */
    private List<CttSynchronizationRequest> createInitialSynchronizationRequests(List<TransportProcess> transportProcesses) {
        List<CttSynchronizationRequest> consolidatedCttSynchronizationRequests = new ArrayList<>();
        for (TransportProcess transportProcess : transportProcesses) {
            // Runs first, so the process's iFlow-to-configuration id map is filled before its
            // requests are prepared.
            fillInTrackedObjectIFlowIdToIFlowConfigurationIdMapForCpiTransportsIfNeeds(transportProcess);
            // The stage is set even for processes that end up with no requests.
            transportProcess.setStage(TransportProcessStage.INITIAL_SYNCHRONIZATION);
            List<CttSynchronizationRequest> cttSynchronizationRequestsPreparedForCurrentTransportRequest =
                prepareInitialSynchronizationRequests(transportProcess);
            // Accumulates across processes: if P1 needs agents A and B and P2 needs A and C, the
            // result holds one request each for A, B and C, with A carrying both processes' data.
            consolidatedCttSynchronizationRequests = mergeCttSynchronizationRequests(
                consolidatedCttSynchronizationRequests,
                cttSynchronizationRequestsPreparedForCurrentTransportRequest
            );
        }
        // Every process gets the ids of the merged requests that carry its request id, since only
        // their finish events name it. This replaces the ids added in
        // prepareInitialSynchronizationRequests.
        for (TransportProcess transportProcess : transportProcesses) {
            String processRequestId = transportProcess.getStartTransportProcessRequest().getRequestId();
            // A merged request qualifies when its request-id header list contains this process's
            // request id; the cast relies on the header that
            // prepareCttSynchronizationRequestForAgent sets on each request.
            Set<String> relatedSynchronizationRequestIds = consolidatedCttSynchronizationRequests.stream()
                .filter(
                    synchronizationRequest -> ((List<?>) synchronizationRequest.getSynchronizationFinishedEventHeaders()
                        .get(TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name())).contains(processRequestId)
                )
                .map(CttSynchronizationRequest::getSynchronizationId)
                .collect(Collectors.toSet());
            transportProcess.setRelatedSynchronizationRequests(relatedSynchronizationRequestIds);
            // An empty set means the process waits on no initial synchronization.
            if (!relatedSynchronizationRequestIds.isEmpty()) {
                transportProcess.logProgress(String.format("Prepared %d initial synchronization requests", relatedSynchronizationRequestIds.size()));
            } else {
                transportProcess.logProgress("Initial synchronization is not required, stage will be skipped");
            }
        }
        return consolidatedCttSynchronizationRequests;
    }

    /**
     * CPI filter for post-synchronization, built from the transported objects' technical names;
     * each object must be a TransportedCpiObject, or the cast throws ClassCastException.
     */
    private TrackedObjectsSynchronizationFilter createCpiSynchronizationFilter(List<TransportedObject> transportedObjects) {
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(
            transportedObject -> {
                TransportedCpiObject transportedCpiObject = (TransportedCpiObject) transportedObject;
                // Types outside the allowed CPI list are skipped entirely, package entry included.
                if (!TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()
                    .contains(transportedCpiObject.getObjectType())) {
                    return;
                }
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                    transportedCpiObject.getTechnicalName(),
                    transportedCpiObject.getObjectType()
                );
                // The object's package is added as PACKAGE next to the object itself, so the
                // package is part of the filter too.
                cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                    transportedCpiObject.getPackageTechnicalName(),
                    TrackedObjectType.PACKAGE
                );
                // Partner directory parameters and alternative partners also add, as a PD_PARTNER
                // entry, the partner id that retrievePidFromName takes from the technical name.
                if (TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes()
                    .contains(transportedCpiObject.getObjectType())) {
                    cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                        retrievePidFromName(transportedCpiObject.getTechnicalName()),
                        TrackedObjectType.PD_PARTNER
                    );
                }
            }
        );
        return cpiTrackedObjectsSynchronizationFilter;
    }

    /**
     * API Management counterpart: one entry per transported object, by object name and type, with
     * no type check; each object must be a TransportedApiManagementObject.
     */
    private TrackedObjectsSynchronizationFilter createApiMgmtSynchronizationFilter(List<TransportedObject> transportedObjects) {
        ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilter = new ApiManagementTrackedObjectsSynchronizationFilter();
        transportedObjects.forEach(
            transportedObject -> {
                TransportedApiManagementObject transportedApiManagementObject = (TransportedApiManagementObject) transportedObject;
                apiManagementTrackedObjectsSynchronizationFilter.addTrackedObjectName(
                    transportedApiManagementObject.getApiManagementObjectName(),
                    transportedApiManagementObject.getObjectType()
                );
            }
        );
        return apiManagementTrackedObjectsSynchronizationFilter;
    }

    /**
     * For each source item whose tracked object is a CPI iFlow, maps the iFlow's id to the id of
     * its configuration tracked object in the process. Items without an object, other types and
     * iFlows without a configuration add nothing, and a repeated iFlow id overwrites its earlier
     * entry.
     */
    private void fillInTrackedObjectIFlowIdToIFlowConfigurationIdMapForCpiTransportsIfNeeds(TransportProcess transportProcess) {
        List<TransportItem> sourceTransportItems = transportProcess.getStartTransportProcessRequest().getTransport().getSourceTransportItems();
        for (TransportItem sourceTransportItem : sourceTransportItems) {
            TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
            if (sourceTrackedObject != null && TrackedObjectType.CPI_IFLOW.equals(sourceTrackedObject.getObjectType())) {
                TrackedObject trackedObjectIFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(
                    sourceTrackedObject,
                    transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession()
                );
                if (trackedObjectIFlowConfiguration != null) {
                    transportProcess.getTrackedObjectIFlowIdToIFlowConfigurationId()
                        .put(sourceTrackedObject.getId(), trackedObjectIFlowConfiguration.getId());
                }
            }
        }
    }

    /**
     * Builds the initial requests of one process and records each request id on the process. Which
     * agents are synchronized depends on platform, rollback, whether source and target are one
     * agent, and the request's synchronized target agent id; locked-version composite workflows
     * may add or widen a request for the preceding landscape's target agent.
     */
    private List<CttSynchronizationRequest> prepareInitialSynchronizationRequests(TransportProcess transportProcess) {
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent sourceAgent;
        // On CPI landscapes the previous agent takes the source role, in line with
        // prepareSynchronizationFilters, which for CPI reads the previous landscape item's items
        // unless only the iFlow configuration is imported.
        if (startTransportProcessRequest.getTransport().getLandscape().getPlatform().equals(Platform.CPI)) {
            sourceAgent = startTransportProcessRequest.getPrevAgent();
        } else {
            sourceAgent = startTransportProcessRequest.getSourceAgent();
        }

        Agent targetAgent = startTransportProcessRequest.getTargetAgent();

        // The filters hold source-side names, target-side names and, for CPI locked-version
        // composite workflows, the preceding target's names; the source filter is null on
        // rollback.
        TrackedObjectSynchronizationFilters trackedObjectSynchronizationFilters = prepareSynchronizationFilters(
            startTransportProcessRequest,
            startTransportProcessRequest.getTransport(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = null;
        // Branch 1, a non-PRO target under rollback or on a different agent: the target gets its
        // own request with the target filter, and the source side uses the source filter. The
        // three branches cover every combination, so the filter variable is always assigned.
        if (
            !Platform.PRO.equals(targetAgent.getPlatform())
                && (startTransportProcessRequest.isRollback() || !targetAgent.getId().equals(sourceAgent.getId()))
        ) {
            CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                transportProcess,
                targetAgent,
                trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForTargetSystem(),
                getRegistryTypes(startTransportProcessRequest.getTransport()),
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            cttSynchronizationRequests.add(initialTargetAgentSynchronizationRequest);
            transportProcess.getRelatedSynchronizationRequests().add(initialTargetAgentSynchronizationRequest.getSynchronizationId());
            trackedObjectsSynchronizationFilter = trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForSourceSystem();
        } else if (!Platform.PRO.equals(targetAgent.getPlatform()) && targetAgent.getId().equals(sourceAgent.getId())) {
            // API_MANAGEMENT landscapes get an API Management filter and every other landscape a
            // CPI filter, before both name sets are merged in.
            trackedObjectsSynchronizationFilter = Platform.API_MANAGEMENT.equals(startTransportProcessRequest.getTransport().getLandscape().getPlatform())
                ? new ApiManagementTrackedObjectsSynchronizationFilter()
                : new CpiTrackedObjectsSynchronizationFilter();
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(
                trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForSourceSystem()
            );
            trackedObjectsSynchronizationFilter.mergeWithSynchronizationFilter(
                trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForTargetSystem()
            );
        } else if (Platform.PRO.equals(targetAgent.getPlatform())) {
            // Branch 3, a PRO target: a target request is made only under rollback or differing
            // agents, and only if the target is not the synchronized target agent; the source side
            // takes the source filter.
            if (
                (startTransportProcessRequest.isRollback() || !targetAgent.getId().equals(sourceAgent.getId()))
                    && !targetAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())
            ) {
                CttSynchronizationRequest initialTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                    transportProcess,
                    targetAgent,
                    trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForTargetSystem(),
                    getRegistryTypes(startTransportProcessRequest.getTransport()),
                    DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
                );
                cttSynchronizationRequests.add(initialTargetAgentSynchronizationRequest);
                transportProcess.getRelatedSynchronizationRequests().add(initialTargetAgentSynchronizationRequest.getSynchronizationId());
            }
            trackedObjectsSynchronizationFilter = trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForSourceSystem();
        }
        // The source request is made only outside rollback and only if the source agent is not the
        // synchronized target agent, so under rollback at most the target side is synchronized.
        if (
            !startTransportProcessRequest.isRollback()
                && !sourceAgent.getId().equals(startTransportProcessRequest.getSynchronizedTargetAgentId())
        ) {
            CttSynchronizationRequest initialSourceAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
                transportProcess,
                sourceAgent,
                trackedObjectsSynchronizationFilter,
                getRegistryTypes(startTransportProcessRequest.getTransport()),
                DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
            );
            cttSynchronizationRequests.add(initialSourceAgentSynchronizationRequest);
            transportProcess.getRelatedSynchronizationRequests().add(initialSourceAgentSynchronizationRequest.getSynchronizationId());
        }
        boolean isRollback = startTransportProcessRequest.isRollback();
        boolean isLockedCompositeWorkflow = startTransportProcessRequest.getTransport().getLandscape().isCompositeWithLockedVersionWorkflow();
        // Preceding-landscape handling applies only to locked-version composite workflows and
        // never to rollbacks.
        if (isRollback || !isLockedCompositeWorkflow) {
            return cttSynchronizationRequests;
        }
        Transport precedingTransport = getPrecedingTransport(startTransportProcessRequest.getTransport());
        if (precedingTransport == null) {
            return cttSynchronizationRequests;
        }
        // The preceding transport must have a first target landscape item, or orElseThrow throws
        // NoSuchElementException.
        String precedingAgentId = precedingTransport.getFirstTargetLandscapeItem().orElseThrow().getAgentId();
        // If the preceding target agent is already this process's target or source agent, its
        // names are merged into that agent's request instead of a second request; otherwise a
        // separate request is added.
        if (precedingAgentId.equals(targetAgent.getId()) || precedingAgentId.equals(sourceAgent.getId())) {
            mergePreviousTargetFilter(
                cttSynchronizationRequests,
                precedingAgentId,
                trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForPreviousTargetSystem()
            );
        } else {
            handlePrecedingTargetLandscapeSynchronization(
                cttSynchronizationRequests,
                transportProcess,
                startTransportProcessRequest.getTransport(),
                trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForPreviousTargetSystem()
            );
        }

        return cttSynchronizationRequests;
    }

    /**
     * Merges the previous-target filter into the first request for the given agent. Nothing
     * happens when no such request exists, e.g. one skipped as the synchronized target agent, or
     * when that request has no filter, since Optional.map turns a null filter into an empty
     * result.
     */
    private void mergePreviousTargetFilter(
        List<CttSynchronizationRequest> requests, String precedingAgentId, TrackedObjectsSynchronizationFilter filterToMerge
    ) {
        requests
            .stream()
            .filter(request -> precedingAgentId.equals(request.getAgentId()))
            .findFirst()
            .map(CttSynchronizationRequest::getTrackedObjectsSynchronizationFilter)
            .ifPresent(filter -> filter.mergeWithSynchronizationFilter(filterToMerge));
    }

    /**
     * Adds a request for the preceding landscape's target agent, which is neither side of this
     * transport, and registers its id on the process.
     */
    private void handlePrecedingTargetLandscapeSynchronization(
        List<CttSynchronizationRequest> cttSynchronizationRequests,
        TransportProcess transportProcess,
        Transport transport,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForPreviousSystem
    ) {
        // Recomputed from the same transport, so it is the non-null preceding transport the caller
        // already checked.
        String precedingLandscapeTargetAgentId = getPrecedingTransport(transport).getFirstTargetLandscapeItem().orElseThrow().getAgentId();

        // Looked up within the process's organization; the request builder reads its platform and
        // id.
        Agent precedingLandscapeTargetAgent = agentSearchService.getAgentByIdAndOrganizationId(
            precedingLandscapeTargetAgentId,
            transportProcess.getOrganizationId()
        );

        CttSynchronizationRequest initialPrecedingLandscapeTargetAgentSynchronizationRequest = prepareCttSynchronizationRequestForAgent(
            transportProcess,
            precedingLandscapeTargetAgent,
            trackedObjectsSynchronizationFilterForPreviousSystem,
            getRegistryTypes(transport),
            DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION
        );

        cttSynchronizationRequests.add(initialPrecedingLandscapeTargetAgentSynchronizationRequest);
        transportProcess.getRelatedSynchronizationRequests().add(initialPrecedingLandscapeTargetAgentSynchronizationRequest.getSynchronizationId());
    }

    /**
     * Returns the transport of the same group whose landscape has the highest order number below
     * this transport's, or null. Example: group landscapes ordered 1, 2, 3 and 4 with this
     * transport at 3 give 1 and 2 from takeWhile, and max picks 2; at 1 nothing qualifies and null
     * is returned.
     */
    private Transport getPrecedingTransport(Transport transport) {
        // Sorting first makes takeWhile keep exactly the order numbers below the current one; this
        // transport itself, if listed, ends the scan.
        Optional<Transport> precedingTransport = transport
            .getTransportsWithTheSameGroupId()
            .stream()
            .sorted(Comparator.comparing(transportObject -> transportObject.getLandscape().getOrderNumber()))
            .takeWhile(transportObject -> transportObject.getLandscape().getOrderNumber() < transport.getLandscape().getOrderNumber())
            .max(Comparator.comparingInt(transportObject -> transportObject.getLandscape().getOrderNumber()));
        return precedingTransport.orElse(null);
    }

    /**
     * Merges two request lists into one request per agent id, working on copies of both sides. The
     * first list must have unique agent ids or toMap throws; lists returned by this method meet
     * that. The result follows the map's iteration order, not the input order.
     */
    private List<CttSynchronizationRequest> mergeCttSynchronizationRequests(
        List<CttSynchronizationRequest> requestsToMergeWith, List<CttSynchronizationRequest> requestsToMerge
    ) {
        Map<String, CttSynchronizationRequest> agentIdToMergedRequest = requestsToMergeWith
            .stream()
            .map(CttSynchronizationRequest::copy)
            .collect(Collectors.toMap(CttSynchronizationRequest::getAgentId, Function.identity()));
        // A new agent is added as a copy; for a known agent, its merged request absorbs this one
        // through mergeWith.
        for (CttSynchronizationRequest requestToMerge : requestsToMerge) {
            if (!agentIdToMergedRequest.containsKey(requestToMerge.getAgentId())) {
                agentIdToMergedRequest.put(requestToMerge.getAgentId(), requestToMerge.copy());
                continue;
            }
            CttSynchronizationRequest requestToMergeWith = agentIdToMergedRequest.get(requestToMerge.getAgentId());
            requestToMergeWith.mergeWith(requestToMerge);
        }
        return new ArrayList<>(agentIdToMergedRequest.values());
    }

    /**
     * Derives the name filters for initial synchronization. For CPI it lists the previous or
     * source landscape item's objects under their current names for the source side and under
     * names generated for the target landscape item for the target side; API Management does the
     * same with its own name generator. Other platforms get no filters, and rollback removes the
     * source filter.
     */
    private TrackedObjectSynchronizationFilters prepareSynchronizationFilters(
        StartTransportProcessRequest startTransportProcessRequest, Transport transport, boolean batchMode
    ) {
        Platform platform = transport.getLandscape().getPlatform();
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        // && binds tighter than ?:, so the previous landscape item's items are used only for CPI
        // without importOnlyIFlowConfiguration; every other case uses the source landscape item's
        // items.
        List<TransportItem> transportItemsOfSourceOrPrevLandscape = Platform.CPI.equals(platform) &&
            !transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()
            ? landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getPrevLandscapeItem().getId())
            : landscapeItemToTransportItemsMap.get(startTransportProcessRequest.getSourceLandscapeItem().getId());
        // Loaded once and passed to every name generation below.
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            startTransportProcessRequest.getTargetLandscapeItem().getLandscapeId(),
            transport.getOrganizationId(),
            batchMode
        );
        // Lets items of the previous landscape item find the source item they point to.
        Map<String, TransportItem> sourceTransportItemsMap = buildIdToObjectMap(transport.getSourceTransportItems(), TransportItem::getId);
        TrackedObjectSynchronizationFilters trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems;
        switch (platform) {
            case CPI -> {
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevOrSourceSystem =
                    new CpiTrackedObjectsSynchronizationFilter();
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForTargetSystem =
                    new CpiTrackedObjectsSynchronizationFilter();
                CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPreviousTargetSystem = null;
                for (TransportItem prevTransportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();
                    TrackedObjectType trackedObjectType = prevTrackedObject.getObjectType();
                    // Types outside the allowed CPI list add nothing to either filter.
                    if (
                        !TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()
                            .contains(trackedObjectType)
                    ) {
                        continue;
                    }
                    // The source-side entries use the tracked object's own names: its swcName as
                    // PACKAGE and its name under its own type.
                    cpiTrackedObjectsSynchronizationFilterForPrevOrSourceSystem.addTrackedObjectName(
                            prevTrackedObject.getSwcName(),
                            TrackedObjectType.PACKAGE
                        );
                    cpiTrackedObjectsSynchronizationFilterForPrevOrSourceSystem.addTrackedObjectName(
                            prevTrackedObject.getName(),
                            trackedObjectType
                        );
                    // Partner directory parameter and alternative partner types also add their
                    // partner id as PD_PARTNER, on the source side only.
                    if (
                        TrackedObjectType.getPartnerDirectoryParameterAndAlternativePartnerObjectTypes()
                            .contains(prevTrackedObject.getObjectType())
                    ) {
                        cpiTrackedObjectsSynchronizationFilterForPrevOrSourceSystem.addTrackedObjectName(
                                retrievePidFromName(prevTrackedObject.getName()),
                                TrackedObjectType.PD_PARTNER
                            );
                    }
                    String sourceTechnicalName;
                    String sourcePackageTechnicalName;
                    // Target names are generated from the source item's names, so an item that is
                    // not itself a source item is resolved to its source item first; a missing one
                    // raises ApplicationException.
                    if (!prevTransportItem.isSourceTransportItem()) {
                        TransportItem sourceTransportItem = sourceTransportItemsMap.get(prevTransportItem.getSourceTransportItemId());
                        if (sourceTransportItem == null) {
                            throw new ApplicationException(
                                String.format("Cannot find sourceTransportItem with id %s", prevTransportItem.getSourceTransportItemId())
                            );
                        }
                        TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                        sourceTechnicalName = sourceTrackedObject.getName();
                        sourcePackageTechnicalName = sourceTrackedObject.getSwcName();
                    } else {
                        sourceTechnicalName = prevTrackedObject.getName();
                        sourcePackageTechnicalName = prevTrackedObject.getSwcName();
                    }
                    // New technical name for the target landscape item, built from the source
                    // name, the object type and the loaded landscape.
                    String newTechnicalName = createNewTechnicalName(
                        sourceTechnicalName,
                        startTransportProcessRequest.getTargetLandscapeItem(),
                        trackedObjectType,
                        landscape
                    );
                    // A null or empty package name adds no PACKAGE entry to the target filter,
                    // while the object entry below is always added.
                    if (isNotEmpty(sourcePackageTechnicalName)) {
                        String newPackageTechnicalName = createNewTechnicalName(
                            sourcePackageTechnicalName,
                            startTransportProcessRequest.getTargetLandscapeItem(),
                            TrackedObjectType.PACKAGE,
                            landscape
                        );
                        cpiTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(
                            newPackageTechnicalName,
                            TrackedObjectType.PACKAGE
                        );
                    }
                    cpiTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(newTechnicalName, trackedObjectType);
                }
                // The preceding-target filter starts null and is set only when
                // buildFilterForPrecedingTransportIfNecessary finds a preceding transport.
                trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems =
                    new TrackedObjectSynchronizationFilters(
                        cpiTrackedObjectsSynchronizationFilterForPrevOrSourceSystem,
                        cpiTrackedObjectsSynchronizationFilterForTargetSystem,
                        cpiTrackedObjectsSynchronizationFilterForPreviousTargetSystem
                    );
                buildFilterForPrecedingTransportIfNecessary(
                    trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems,
                    startTransportProcessRequest.getTransport()
                );
            }
            // Every item is used here, with no type check; the target name also depends on whether
            // the object is versioned and on its version.
            case API_MANAGEMENT -> {
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForSourceSystem =
                    new ApiManagementTrackedObjectsSynchronizationFilter();
                ApiManagementTrackedObjectsSynchronizationFilter apiManagementTrackedObjectsSynchronizationFilterForTargetSystem =
                    new ApiManagementTrackedObjectsSynchronizationFilter();
                for (TransportItem transportItem : transportItemsOfSourceOrPrevLandscape) {
                    TrackedObject trackedObject = transportItem.getTrackedObject();
                    apiManagementTrackedObjectsSynchronizationFilterForSourceSystem.addTrackedObjectName(
                        trackedObject.getName(),
                        trackedObject.getObjectType()
                    );
                    String newObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(
                        trackedObject.getName(),
                        startTransportProcessRequest.getTargetLandscapeItem(),
                        trackedObject.getObjectType(),
                        landscape,
                        trackedObject.getDeserializedAdditionalData().isVersioned(),
                        trackedObject.getVersion()
                    );
                    apiManagementTrackedObjectsSynchronizationFilterForTargetSystem.addTrackedObjectName(
                        newObjectName,
                        trackedObject.getObjectType()
                    );
                }
                trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems =
                    new TrackedObjectSynchronizationFilters(
                        apiManagementTrackedObjectsSynchronizationFilterForSourceSystem,
                        apiManagementTrackedObjectsSynchronizationFilterForTargetSystem,
                        null
                    );
            }
            // Other platforms get three null filters, so requests built from them carry no filter.
            default -> trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems =
                new TrackedObjectSynchronizationFilters(null, null, null);
        }
        // Rollback drops the source filter, leaving the target and preceding filters.
        if (startTransportProcessRequest.isRollback()) {
            trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems.setTrackedObjectsSynchronizationFilterForSourceSystem(
                null
            );
        }
        return trackedObjectsSynchronizationFiltersForPreviousSourceAndTargetSystems;
    }

    /**
     * For locked-version composite workflows with a preceding transport, fills the
     * preceding-target filter with the names and types of that transport's target tracked objects,
     * keeping only allowed CPI types; otherwise the holder is left unchanged.
     */
    private void buildFilterForPrecedingTransportIfNecessary(
        TrackedObjectSynchronizationFilters trackedObjectSynchronizationFilters, Transport transport
    ) {
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            return;
        }
        Transport precedingTransport = getPrecedingTransport(transport);
        if (precedingTransport == null) {
            return;
        }
        // Objects are searched in this transport's organization by the ids the preceding transport
        // lists as its target tracked objects.
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(transport.getOrganizationId());
        List<String> targetObjectIds = precedingTransport.getTargetTrackedObjectIds();
        criteria.setTrackedObjectIds(targetObjectIds);

        List<TrackedObject> targetTrackedObjects = trackedObjectSearchService.searchByCriteria(criteria, false, false);

        List<TrackedObject> allowedObjects = targetTrackedObjects
            .stream()
            .filter(
                trackedObject -> TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()
                    .contains(trackedObject.getObjectType())
            )
            .toList();
        // Set even when no object passes the type check, giving an empty filter rather than null;
        // the cast below relies on the CPI filter set here.
        trackedObjectSynchronizationFilters.setTrackedObjectsSynchronizationFilterForPreviousTargetSystem(
            new CpiTrackedObjectsSynchronizationFilter()
        );
        for (TrackedObject object : allowedObjects) {
            ((CpiTrackedObjectsSynchronizationFilter) trackedObjectSynchronizationFilters.getTrackedObjectsSynchronizationFilterForPreviousTargetSystem())
                .addTrackedObjectName(object.getName(), object.getObjectType());
        }
    }

    /**
     * Builds one request for the agent's platform and registry types, tags it with the process
     * request id and a destination route, and attaches the given filter, which may be null. PRO
     * agents also get two skip flags.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(
        TransportProcess transportProcess,
        Agent agent,
        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter,
        Set<RegistryType> registryTypes,
        String destinationRoute
    ) {
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestByPlatformAndRegistryFilter(
            agent.getPlatform(),
            registryTypes
        );
        synchronizationRequest.setAgentId(agent.getId());
        // These headers come back in the finish event: DESTINATION names the follow-up route, and
        // the request-id list lets the extract methods find the processes.
        synchronizationRequest.getSynchronizationFinishedEventHeaders()
            .put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), destinationRoute);
        // An ArrayList rather than the immutable singleton, so the header list can still change
        // after creation.
        synchronizationRequest.getSynchronizationFinishedEventHeaders()
            .put(
                SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(),
                new ArrayList<>(Collections.singletonList(startTransportProcessRequest.getRequestId()))
            );
        synchronizationRequest.setTrackedObjectsSynchronizationFilter(trackedObjectsSynchronizationFilter);
        if (agent.getPlatform().equals(Platform.PRO)) {
            // PRO transport synchronization is skipped for WEB_SERVICE transports.
            synchronizationRequest.setSkipSynchronizationOfProTransport(
                WEB_SERVICE.equals(startTransportProcessRequest.getTransport().getTransportType())
            );
            // True when any result item's source tracked object is a DATA_TYPE; items without a
            // source object are ignored.
            boolean hasDataTypes = transportProcess
                .getResultItems()
                .stream()
                .map(ObjectTransportContext::getSourceTrackedObject)
                .filter(Objects::nonNull)
                .anyMatch(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.DATA_TYPE));
            boolean skipSynchronizationOfDataTypesByDefault = propertyDao.isSkipSynchronizationOfDataTypesByDefault(
                startTransportProcessRequest.getOrganizationId(),
                startTransportProcessRequest.isUseBatchSqlSession()
            );
            // Data types are skipped only when the organization default says so and nothing
            // transported is a data type: default true with one DATA_TYPE source gives false,
            // default true with none gives true, and default false always gives false.
            synchronizationRequest.setSkipSynchronizationOfDataTypes(skipSynchronizationOfDataTypesByDefault && !hasDataTypes);
        }
        return synchronizationRequest;
    }

    /**
     * Distinct registry types of the source items' object types; an empty set when there are no
     * source items.
     */
    private Set<RegistryType> getRegistryTypes(Transport transport) {
        return transport
            .getSourceTransportItems()
            .stream()
            .map(item -> item.getTrackedObjectType().registryType())
            .collect(Collectors.toSet());
    }

    /**
     * Mutable holder of the three per-system filters from prepareSynchronizationFilters; any of
     * them may be null, and the setters let rollback clear the source filter and the
     * preceding-transport step set its own.
     */
    @Getter
    @Setter
    private static class TrackedObjectSynchronizationFilters {
        /**
         * Names as they stand on the source side, read from the previous or source landscape
         * item's objects.
         */
        private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForSourceSystem;
        /**
         * Names generated for the target landscape item.
         */
        private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForTargetSystem;
        /**
         * Names of the preceding transport's target objects; only the CPI path fills it.
         */
        private TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForPreviousTargetSystem;

        public TrackedObjectSynchronizationFilters(
            TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForSourceSystem,
            TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForTargetSystem,
            TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilterForPreviousTargetSystem
        ) {
            this.trackedObjectsSynchronizationFilterForSourceSystem = trackedObjectsSynchronizationFilterForSourceSystem;
            this.trackedObjectsSynchronizationFilterForTargetSystem = trackedObjectsSynchronizationFilterForTargetSystem;
            this.trackedObjectsSynchronizationFilterForPreviousTargetSystem = trackedObjectsSynchronizationFilterForPreviousTargetSystem;
        }
    }
}
