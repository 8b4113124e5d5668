/*
 * Replicates tracked objects into target landscapes by creating one ticket per landscape and
 * starting transports for it. processReplication checks the replication license, selects
 * landscapes, removes unsupported objects from the request, and initialises tags once. Each
 * landscape then gets a ReplicationContext holding a clone of the request: denying rules may
 * remove further ids, then createTicket stores the new ticket id in the context for
 * prepareTransport to read, so the two must run in that order. Progress, skipped and failed
 * outcomes go out as ReplicationEvent through the ApplicationEventPublisher.
 */
package com.garravan.irt.devops.replication;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.devops.event.ReplicationEvent;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.service.LicenseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class ReplicationService {

    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final TicketCreationService ticketCreationService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final LicenseService licenseService;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * dontThrowLicenceError decides whether a LicenseException ends the call quietly or propagates
     * to the caller; batchMode stays false and is passed to every lookup and service call that
     * takes it.
     */
    public void processReplication(ReplicationRequest replicationRequest, boolean dontThrowLicenceError) {
        log.debug("#processReplication: request={}, dontThrowLicenceError={}", replicationRequest, dontThrowLicenceError);

        boolean batchMode = false;
        try {
            licenseService.validateReplicationLicenseEndDate(replicationRequest.getOrganizationId(), batchMode);
        } catch (LicenseException ex) {
            if (dontThrowLicenceError) {
                log.debug("Replication license is expired or not set, processing will be skipped");
                return;
            } else {
                throw ex;
            }
        }

        // An explicit landscape id that matches nothing throws ApplicationException from here,
        // while a search by agent id that finds nothing just returns below.
        List<Landscape> landscapes = lookupLandscapesToProcess(replicationRequest, batchMode);
        if (landscapes.isEmpty()) {
            log.debug("No matching CPI binary landscapes found with source agent id '{}' and enabled replication", replicationRequest.getAgentId());
            return;
        }

        // filterObjectsFromRequest also overwrites the request's id list, so the emptiness check
        // below sees the surviving ids, not the ones sent in; the skipped event carries a null
        // process id because no context exists yet.
        List<TrackedObject> filteredObjects = filterObjectsFromRequest(replicationRequest);

        if (replicationRequest.getTrackedObjectIds().isEmpty()) {
            log.debug("Skipping execution of replication for request {} because object ids are empty after filtering", replicationRequest);
            applicationEventPublisher.publishEvent(ReplicationEvent.skipped(
                replicationRequest.getOrganizationId(),
                null,
                "Replication is skipped because all objects from requests are not supported for replication"
            ));
            return;
        }

        // Runs once, before the loop, over the objects left after filtering; the same list is
        // shared by all landscapes.
        trackedObjectModelInitializationService.initTags(filteredObjects, replicationRequest.getOrganizationId(), batchMode);

        landscapes.forEach(landscape -> {
            // skipDeniedObjects replaces the id list on the request it is given, so each landscape
            // works on replicationRequest.clone() and the outer request keeps the ids left after
            // filterObjectsFromRequest.
            ReplicationContext replicationContext = new ReplicationContext(replicationRequest.clone(), landscape, batchMode);

            // Any exception for this landscape is logged and published as a failed event, and
            // forEach then moves on to the next landscape.
            try {
                skipDeniedObjects(replicationContext, filteredObjects);

                if (replicationContext.getReplicationRequest().getTrackedObjectIds().isEmpty()) {
                    log.debug(
                        "Skipping execution of replication for request {} on landscape {} because object ids are empty after filtering of denied objects",
                        replicationContext.getReplicationRequest(),
                        landscape.getName()
                    );
                    applicationEventPublisher.publishEvent(ReplicationEvent.skipped(
                        replicationContext.getReplicationRequest().getOrganizationId(),
                        replicationContext.getReplicationProcessId(),
                        String.format(
                            "Replication %s is skipped for landscape %s because all objects were filtered out by denying rules",
                            replicationContext.getReplicationProcessId(),
                            landscape.getName()
                        )
                    ));
                    // This return only ends the lambda for the current landscape; the remaining
                    // landscapes are still processed.
                    return;
                }

                processReplicationForLandscape(replicationContext);
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "Couldn't process replication for landscape %s in scope of replication process %s: %s",
                    landscape.getName(),
                    replicationContext.getReplicationProcessId(),
                    ex.getMessage()
                );
                log.error(errorMessage, ex);
                applicationEventPublisher.publishEvent(ReplicationEvent.failed(
                    replicationRequest.getOrganizationId(),
                    replicationContext.getReplicationProcessId(),
                    errorMessage,
                    ex
                ));
            }
        });
    }

    /**
     * Returns landscapes that are binary and have replication enabled. With a landscape id it
     * searches only that id and fails if it is absent; otherwise it searches by source agent id
     * and keeps one landscape per target system.
     */
    private List<Landscape> lookupLandscapesToProcess(ReplicationRequest replicationRequest, boolean batchMode) {
        List<Landscape> landscapes;
        if (replicationRequest.getLandscapeId() != null) {
            landscapes = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria
                    .builder(replicationRequest.getOrganizationId())
                    .landscapeIds(Collections.singletonList(replicationRequest.getLandscapeId()))
                    .binaryLandscape(true)
                    .enableReplication(true)
                    .build(),
                batchMode
            );
            if (landscapes.isEmpty()) {
                throw new ApplicationException(
                    String.format(
                        "Couldn't find CPI binary landscape with enabled replication by id %s",
                        replicationRequest.getLandscapeId()
                    )
                );
            }
        } else {
            landscapes = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria
                    .builder(replicationRequest.getOrganizationId())
                    .binaryLandscape(true)
                    .enableReplication(true)
                    .sourceAgentId(replicationRequest.getAgentId())
                    .build(),
                batchMode
            );

            // Deduplication by target system applies only on the agent-id path; a single
            // explicitly requested landscape needs none.
            landscapes = skipLandscapesThatHaveDuplicatedTargetSystems(landscapes);
        }
        return landscapes;
    }

    /**
     * The filtering service returns the objects that are denied for this landscape, not the
     * allowed ones; it receives a new ArrayList, so the list shared across landscapes is never the
     * one it is handed.
     */
    private void skipDeniedObjects(ReplicationContext replicationContext, List<TrackedObject> nonDraftTrackedObjects) {
        List<TrackedObject> filteredOutTrackedObjects = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
            new ArrayList<>(nonDraftTrackedObjects),
            null,
            replicationContext.getLandscape(),
            replicationContext.isUseSqlBatchSession()
        );

        if (filteredOutTrackedObjects.isEmpty()) {
            return;
        }

        applicationEventPublisher.publishEvent(ReplicationEvent.progress(
            replicationContext.getReplicationRequest().getOrganizationId(),
            replicationContext.getReplicationProcessId(),
            String.format("%d synchronized tracked objects were filtered out after applying denying rules", filteredOutTrackedObjects.size())
        ));

        // Removes denied ids from the context's request and keeps the order of the rest, e.g. ids
        // [A, B, C] with B denied become [A, C].
        Set<String> filteredOutTrackedObjectIds = Utils.getValuesSet(filteredOutTrackedObjects, AbstractEntity::getId);
        replicationContext.getReplicationRequest().setTrackedObjectIds(replicationContext.getReplicationRequest().getTrackedObjectIds().stream()
            .filter(trackedObjectId -> !filteredOutTrackedObjectIds.contains(trackedObjectId))
            .toList()
        );
    }

    private void processReplicationForLandscape(ReplicationContext replicationContext) {
        log.debug("#processReplicationForLandscape: replicationContext={}", replicationContext);

        // createTicket must come first because prepareTransport starts transports for the ticket
        // id it leaves in the context; a failure in either propagates to the loop in
        // processReplication.
        createTicket(replicationContext);
        prepareTransport(replicationContext);

    }

    /**
     * Builds a ticket named after the landscape's source agent system id, covering the ids that
     * survived filtering. Any failure, including from publishing the progress event, is rethrown
     * as ApplicationException with the cause kept.
     */
    private void createTicket(ReplicationContext replicationContext) {
        log.debug("Creating ticket for replication");

        try {
            CreateTicketRequestV1 createTicketRequest = new CreateTicketRequestV1();
            createTicketRequest.setName("Replication of changes in " + replicationContext.getLandscape().getSourceAgentSystemId());
            createTicketRequest.setLandscapeId(replicationContext.getLandscape().getId());
            createTicketRequest.setTrackedObjectIds(replicationContext.getReplicationRequest().getTrackedObjectIds());
            Ticket createdTicket = ticketCreationService.createTicket(
                createTicketRequest,
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getLandscape().getOrganizationId()
            );

            applicationEventPublisher.publishEvent(ReplicationEvent.progress(
                replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationProcessId(),
                String.format(
                    "Ticket %s was created in scope of replication process %s",
                    createdTicket.getTechnicalTicketId(),
                    replicationContext.getReplicationProcessId()
                )
            ));

            // Set only after creation and the progress event succeed, so prepareTransport never
            // runs with an id from a failed creation.
            replicationContext.setCreatedTicketId(createdTicket.getId());
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't create ticket: %s", ex.getMessage()), ex);
        }
    }

    /**
     * Moves the single created ticket into transport status, which yields the transport requests,
     * and hands them to the create-transports process tagged with the replication process id.
     * executedBy is passed for both user arguments, and the returned process id is only logged.
     */
    private void prepareTransport(ReplicationContext replicationContext) {
        log.debug("Preparing transport for replication");

        try {
            List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.setStatusInTransportAndPrepareRequestsForTransportStarting(
                new StartTransportsForTicketsRequest(Collections.singletonList(replicationContext.getCreatedTicketId()), false),
                replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                false,
                replicationContext.isUseSqlBatchSession()
            );
            String createTransportsRequestId = createTransportsProcessApi.createTransportsForReplication(
                createTransportRequests,
                replicationContext.getReplicationRequest().getOrganizationId(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getReplicationRequest().getExecutedBy(),
                replicationContext.getReplicationProcessId()
            );
            log.debug("create transports process was started: {}", createTransportsRequestId);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't prepare transport: %s", ex.getMessage()), ex);
        }
    }

    /**
     * Keeps only the first landscape for each target system id; the other landscapes are reported as skipped.
     */
    private List<Landscape> skipLandscapesThatHaveDuplicatedTargetSystems(List<Landscape> landscapes) {
        // The map is filled inside filter, so the first landscape in search-result order wins each
        // target system id. For example, L1 and L3 on T1 with L2 on T2 keep [L1, L2] and report L3
        // as skipped. HashMap accepts a null key, so landscapes without a target id are also
        // reduced to one.
        Map<String, Landscape> targetSystemIdToLandscape = new HashMap<>();
        return landscapes.stream()
            .filter(landscape -> {
                if (targetSystemIdToLandscape.containsKey(landscape.getFirstTargetAgentSystemId())) {
                    Landscape landscapeWithSameTargetSystem = targetSystemIdToLandscape.get(landscape.getFirstTargetAgentSystemId());
                    String warnMessage = String.format(
                        "Replication will be skipped for landscape %s because there is another landscape %s with same target system id %s",
                        landscape.getName(),
                        landscapeWithSameTargetSystem.getName(),
                        landscape.getFirstTargetAgentSystemId()
                    );
                    log.warn(warnMessage);
                    applicationEventPublisher.publishEvent(ReplicationEvent.skipped(
                        landscape.getOrganizationId(),
                        null,
                        warnMessage
                    ));
                    return false;
                }
                targetSystemIdToLandscape.put(landscape.getFirstTargetAgentSystemId(), landscape);
                return true;
            })
            .toList();
    }

    /**
     * An empty id list returns an empty list and leaves the request as it is. Otherwise the loaded
     * objects pass three filters and the request's ids are replaced by those that remain. Ids with
     * no stored object therefore drop out too, e.g. [A, B, X] with B a draft and X unknown becomes
     * [A].
     */
    private List<TrackedObject> filterObjectsFromRequest(ReplicationRequest replicationRequest) {
        if (replicationRequest.getTrackedObjectIds().isEmpty()) {
            return Collections.emptyList();
        }

        List<TrackedObject> filteredObjects = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(replicationRequest.getOrganizationId()).trackedObjectIds(replicationRequest.getTrackedObjectIds()).build()
            ).stream()
            .filter(this::isNotDraftVersion)
            .filter(this::isNotTpmObject)
            .filter(this::isNotPartnerDirectoryObjectRelatedToTpm)
            .toList();

        replicationRequest.setTrackedObjectIds(filteredObjects.stream().map(AbstractEntity::getId).toList());

        return filteredObjects;
    }

    /**
     * Compares with the exact, case-sensitive text "Draft"; a null version counts as not a draft.
     */
    private boolean isNotDraftVersion(TrackedObject trackedObject) {
        return !"Draft".equals(trackedObject.getVersion());
    }

    /**
     * Excludes objects whose registry type is CLOUD_TPM; every other type, including null, passes.
     */
    private boolean isNotTpmObject(TrackedObject trackedObject) {
        return trackedObject.getRegistryType() != RegistryType.CLOUD_TPM;
    }

    /**
     * Objects outside the partner directory always pass; partner-directory objects are excluded
     * when the pid from PartnerDirectoryUtils starts with the fixed prefix below.
     */
    private boolean isNotPartnerDirectoryObjectRelatedToTpm(TrackedObject trackedObject) {
        if (trackedObject.getRegistryType() != RegistryType.PARTNER_DIRECTORY) {
            return true;
        }
        String pid = PartnerDirectoryUtils.retrievePid(trackedObject);
        return !pid.startsWith("SAP_TPM");
    }
}
