package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TransportWorkflow;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.CreateTransportWithLatestVersionsRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketStatusTransitionService {

    /**
     * Pattern of the timestamp substituted for ${current_time} in generated transport names; it
     * goes down to milliseconds.
     */
    private static final String DATE_FORMAT_IN_TRANSPORT_NAME = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Matches a whole template only if it contains the literal token ${current_time} somewhere;
     * the dollar sign and opening brace are escaped so the token is not read as regex syntax.
     * Because '.' does not match line terminators by default, a template with a line break never
     * matches and is returned unchanged.
     */
    private static final String ANY_CHARS_END_OF_LINE_CURRENT_TIME_ANY_CHARS_PATTERN = ".*\\$\\{current_time}.*";

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TicketSearchService ticketSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final TransportSearchService transportSearchService;
    /**
     * Cancels transports when a ticket is reopened or canceled; this class only changes the active
     * flag of transports itself.
     */
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Runs before any status change in moveTicketToInTransportStage, so tickets holding objects
     * whose transport is denied never reach IN_TRANSPORT.
     */
    private final DenyingRulesValidator denyingRulesValidator;
    /**
     * Lists the integration packages that exist on a target agent, so packages already present
     * there are not added to a CPI transport.
     */
    private final IntegrationPackageClient integrationPackageClient;
    /**
     * Publishes WebhookTicketEvent instances for TICKET_IN_TRANSPORT and TICKET_RESOLVED
     * transitions.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    /**
     * Defaults to "Z_" when the property is unset; API management objects whose names this prefix
     * marks as virtual are dropped from the transport sources.
     */
    @Value("${irt.ctt.api-mgmt.virtual-object-prefix:Z_}")
    private String apiManagementVirtualObjectPrefix;

    /**
     * Moves a ticket one step back, after the prev-stage validator has restricted the allowed type
     * and status pairs. Because the DEVELOPMENT type may not start from IN_DEVELOPMENT, the
     * IN_DEVELOPMENT to PREPARED branch is only reached by MIGRATION tickets. It is also called
     * from cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation, where it runs inside
     * that caller's transaction.
     */
    @Transactional
    public Ticket moveTicketToPrevStage(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#moveTicketToPrevStage: ticketId={}, organizationId={}, currentUserName={}, currentUserEmail={}", ticketId, organizationId, currentUserName, currentUserEmail);

        Ticket ticket = getTicketAndDoValidationsForMovingToPrevStage(ticketId, organizationId);

        switch (ticket.getStatus()) {
            case IN_DEVELOPMENT:
                ticket.setStatus(TicketStatus.PREPARED);
                break;
            // Moving back to IN_DEVELOPMENT from IN_TRANSPORT, MIGRATED or COMPLETED also cancels the ticket's transports
            case IN_TRANSPORT:
            case MIGRATED:
            case COMPLETED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                // Passes all of the ticket's transports, not just the active ones, and is called
                // after the status is set but before the ticket is saved at the end of the method.
                transportStatusTransitionService.cancelTransports(ticket.getTransports(), organizationId, currentUserName, currentUserEmail);
                break;
            // Reopening a canceled ticket leaves its transports alone; cancelTicket already
            // canceled them when the ticket was canceled.
            case CANCELED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                break;
            // Not reached, since the validator admits only the statuses listed above; the ticket
            // is still saved afterwards.
            default:
        }

        ticketDao.update(ticket);

        return ticket;
    }

    /**
     * Moves a ticket one step forward: PREPARED goes to IN_DEVELOPMENT, and IN_TRANSPORT goes to
     * MIGRATED or COMPLETED depending on type. IN_DEVELOPMENT passes the validator but falls to
     * the default branch and throws, so starting transports has to go through
     * moveTicketToInTransportStage. Unlike the batch methods, this path does not check the
     * ticket's release.
     */
    @Transactional
    public Ticket moveTicketToNextStage(String ticketId, String organizationId, String currentUserName) {
        log.debug("#moveTicketToNextStage: ticketId={}, organizationId={}, currentUserName={}", ticketId, organizationId, currentUserName);

        Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

        switch (ticket.getStatus()) {
            case IN_TRANSPORT:
                // Throws before anything is changed if any active transport of the ticket is not
                // IMPORTED; a ticket with no active transports passes.
                validateIfItIsPossibleToFinishTransports(Collections.singletonList(ticket));
                moveFromInTransportToNextStage(ticket);
                ticketDao.update(ticket);
                // Only DEVELOPMENT tickets become COMPLETED, so only they emit TICKET_RESOLVED; a
                // MIGRATION ticket turns MIGRATED without an event.
                if (TicketStatus.COMPLETED.equals(ticket.getStatus())) {
                    WebhookTicketEvent webhookEvent = new WebhookTicketEvent(WebhookEventType.TICKET_RESOLVED, organizationId, currentUserName, ticket.getMainLandscapeId(), ticket.getId());
                    applicationEventPublisher.publishEvent(webhookEvent);
                }

                // Active transports are turned off only after the status change; CTS root children
                // are turned off too.
                for (Transport transport : getActiveTransports(ticket)) {
                    transport.setActive(false);
                    transportDao.update(transport);
                    // Child transports are deactivated and saved one by one whatever their own
                    // active flag was, since only the root went through the active filter.
                    if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                        for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
                            ctsChildTransport.setActive(false);
                            transportDao.update(ctsChildTransport);
                        }
                    }
                }
                break;
            case PREPARED:
                ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
                ticketDao.update(ticket);
                break;
            default:
                // IN_DEVELOPMENT is the status that lands here.
                throw new ApplicationException(String.format("Current ticket status `%s` is not allowed in that method", ticket.getStatus()));
        }
        return ticket;
    }

    /**
     * Moves PREPARED tickets to IN_DEVELOPMENT on an all-or-nothing basis. Every ticket is loaded
     * and checked first, so one bad ticket throws before any status is written, and the
     * transaction covers the writes that follow. Example: ids [a, b] where b is IN_TRANSPORT
     * throws on b, and a stays PREPARED.
     */
    @Transactional
    public void moveTicketsToDevelopment(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#moveTicketsToDevelopment: ticketIds={}, organizationId={}, currentUserName={}", ticketIds, organizationId, currentUserName);

        List<Ticket> tickets = new ArrayList<>();

        for (String ticketId : ticketIds) {
            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);

            if (!TicketStatus.PREPARED.equals(ticket.getStatus())) {
                throw new ApplicationException(String.format(
                    "It is possible to move transport to development only for tickets having PREPARED status but ticket %s has %s status",
                    ticket.getTechnicalTicketId(),
                    ticket.getStatus()
                ));
            }

            // A ticket without a release is allowed; a linked release has to still be DRAFT.
            Release release = ticket.getRelease();
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format(
                    "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                    ticket.getTechnicalTicketId(),
                    release.getTitle(),
                    release.getStatus()
                ));
            }

            tickets.add(ticket);
        }

        // Runs only after every ticket has passed both checks above.
        for (Ticket ticket : tickets) {
            ticket.setStatus(TicketStatus.IN_DEVELOPMENT);
            ticketDao.update(ticket);
        }
    }

    /**
     * Interactive entry point for starting transports: it checks the denying rules for all
     * requested tickets first, then runs the shared flow with object license validation on and
     * batch mode off.
     */
    @Transactional
    public List<CreateTransportRequest> moveTicketToInTransportStage(StartTransportsForTicketsRequest startTransportsForTicketsRequest, String organizationId, String currentUserName) {
        log.debug("#moveTicketToInTransportStage: request={}, organizationId={}, currentUserName={}", startTransportsForTicketsRequest, organizationId, currentUserName);

        boolean batchMode = false;
        denyingRulesValidator.requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(startTransportsForTicketsRequest.getTicketIds(), organizationId);

        return setStatusInTransportAndPrepareRequestsForTransportStarting(startTransportsForTicketsRequest, organizationId, currentUserName, true, batchMode);
    }

    /**
     * Two phases. First every ticket is loaded and checked for IN_DEVELOPMENT status and a missing
     * or DRAFT release, so a single failure stops the call before any change. Then each ticket is
     * grouped by main landscape, may get the latest versions of its tracked objects attached, is
     * switched to IN_TRANSPORT and announced by webhook. Finally, requests are built per landscape
     * from the collected groups.
     */
    @Transactional
    public List<CreateTransportRequest> setStatusInTransportAndPrepareRequestsForTransportStarting(
        StartTransportsForTicketsRequest startTransportsForTicketsRequest,
        String organizationId,
        String currentUserName,
        boolean validateObjectsLicense,
        boolean batchMode
    ) {
        log.debug(
            "#setStatusInTransportAndPrepareRequestsForTransportStarting: startTransportsForTicketsRequest={}, organizationId={}, currentUserName={}, validateObjectsLicense={}, batchMode={}",
            startTransportsForTicketsRequest,
            organizationId,
            currentUserName,
            validateObjectsLicense,
            batchMode
        );

        List<Ticket> tickets = new ArrayList<>();

        for (String ticketId : startTransportsForTicketsRequest.getTicketIds()) {

            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);
            if (!TicketStatus.IN_DEVELOPMENT.equals(ticket.getStatus())) {
                throw new ApplicationException(
                    "It is possible to start transport only for tickets having IN_DEVELOPMENT status but ticket %s has %s status".formatted(ticket.getTechnicalTicketId(), ticket.getStatus())
                );
            }

            Release release = ticket.getRelease();
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(
                    "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases".formatted(ticket.getTechnicalTicketId(), release.getTitle(), release.getStatus())
                );
            }

            tickets.add(ticket);
        }

        // Both maps are keyed by landscape id; a ticket without a main landscape still moves to
        // IN_TRANSPORT but contributes to no transport request.
        Map<String, Landscape> landscapeIdToLandscape = new HashMap<>();
        Map<String, List<Ticket>> landscapeIdToTickets = new HashMap<>();

        for (Ticket ticket : tickets) {
            Landscape landscape = ticket.getMainLandscape();
            if (landscape != null) {
                landscapeIdToLandscape.put(landscape.getId(), landscape);

                landscapeIdToTickets.computeIfAbsent(landscape.getId(), k -> new ArrayList<>());
                landscapeIdToTickets.get(landscape.getId()).add(ticket);

                // Latest versions are attached only when the request is not
                // import-only-configuration, the platform is not PRO or the landscape uses
                // integrated transport management, and the landscape is standalone or uses the
                // LATEST_VERSION workflow. Example: a PRO landscape with external transport
                // management, or a composite member with LOCKED_VERSION, keeps exactly the
                // versions already attached.
                if (
                    !startTransportsForTicketsRequest.isImportOnlyIFlowConfiguration() &&
                        (!Platform.PRO.equals(landscape.getPlatform()) || landscape.isUseIntegratedTransportManagement()) &&
                        (landscape.getCompositeLandscapeId() == null || landscape.getTransportWorkflow() == TransportWorkflow.LATEST_VERSION)
                ) {
                    attachLastVersionsOfTrackedObjectsIfNecessary(ticket, landscape, validateObjectsLicense, batchMode);
                }
            }

            // The status changes only after attaching, so the attach call, which asks for ticket
            // status validation, still sees the ticket in IN_DEVELOPMENT.
            ticket.setStatus(TicketStatus.IN_TRANSPORT);
            ticketDao.update(ticket);
            WebhookTicketEvent webhookEvent = new WebhookTicketEvent(WebhookEventType.TICKET_IN_TRANSPORT, organizationId, currentUserName, ticket.getMainLandscapeId(), ticket.getId());
            applicationEventPublisher.publishEvent(webhookEvent);
        }

        // Runs after every ticket is IN_TRANSPORT, so package attachments made while building
        // requests apply to tickets already in that status.
        return prepareCreateTransportRequests(startTransportsForTicketsRequest, landscapeIdToTickets, landscapeIdToLandscape, organizationId, batchMode);
    }

    /**
     * Cancels an IN_DEVELOPMENT or IN_TRANSPORT ticket; the new status is saved before all of its
     * transports are handed to the transport service for cancelation.
     */
    @Transactional
    public void cancelTicket(String ticketId, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#cancelTicket: ticketId={}, organizationId={}, currentUserName={}, currentUserEmail={}", ticketId, organizationId, currentUserName, currentUserEmail);

        Ticket ticket = getTicketAndDoValidationsForCanceling(ticketId, organizationId);

        ticket.setStatus(TicketStatus.CANCELED);
        ticketDao.update(ticket);
        transportStatusTransitionService.cancelTransports(ticket.getTransports(), organizationId, currentUserName, currentUserEmail);
    }

    /**
     * Cancels every ticket of the landscape that is IN_DEVELOPMENT or IN_TRANSPORT; batchMode only
     * affects the search.
     */
    @Transactional
    public void cancelActiveTicketsForLandscape(String landscapeId, String currentUserName, String currentUserEmail, String organizationId, boolean batchMode) {
        log.debug("#cancelTicketsForLandscape: landscapeId={}, organizationId={}, currentUserName={}, currentUserEmail={}", landscapeId, organizationId, currentUserName, currentUserEmail);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setLandscapeIds(Collections.singletonList(landscapeId));
        ticketSearchCriteria.setTicketStatuses(List.of(TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT));

        List<Ticket> tickets = ticketSearchService.searchByCriteria(ticketSearchCriteria, batchMode);

        // No matching tickets means nothing to cancel, so the method returns without further
        // calls.
        if (CollectionUtils.isEmpty(tickets)) {
            log.debug("not active tickets for landscapeId={}", landscapeId);
            return;
        }

        // Each ticket is reloaded by id and revalidated inside cancelTicket, so the search result
        // serves only as a list of ids.
        tickets.forEach(ticket -> cancelTicket(ticket.getId(), organizationId, currentUserName, currentUserEmail));
    }

    /**
     * Batch form of the IN_TRANSPORT branch of moveTicketToNextStage, with two extra rules: each
     * ticket has to be IN_TRANSPORT and its release has to be missing or DRAFT. Transport
     * readiness is checked for all tickets together before any status changes, so one unfinished
     * transport blocks the whole batch.
     */
    @Transactional
    public void finishTransportsForTickets(List<String> ticketIds, String organizationId, String currentUserName) {
        log.debug("#finishTransportsForTickets: ticketIds={}, organizationId={}, currentUserName={}", ticketIds, organizationId, currentUserName);

        List<Ticket> tickets = new ArrayList<>();
        for (String ticketId : ticketIds) {
            Ticket ticket = getTicketAndDoValidationsForMovingToNextStage(ticketId, organizationId);
            if (!TicketStatus.IN_TRANSPORT.equals(ticket.getStatus())) {
                throw new ApplicationException(String.format(
                    "It is possible to finish transport only for tickets having IN_TRANSPORT status but ticket %s has %s status",
                    ticket.getTechnicalTicketId(),
                    ticket.getStatus()
                ));
            }

            Release release = ticket.getRelease();
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format(
                    "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                    ticket.getTechnicalTicketId(),
                    release.getTitle(),
                    release.getStatus()
                ));
            }

            tickets.add(ticket);
        }

        // Collects the problems of every ticket into one exception, instead of stopping at the
        // first ticket that is not ready.
        validateIfItIsPossibleToFinishTransports(tickets);

        // From here on no validation remains: each ticket turns MIGRATED or COMPLETED, and its
        // active transports and any CTS_ROOT children are deactivated.
        for (Ticket ticket : tickets) {
            moveFromInTransportToNextStage(ticket);
            ticketDao.update(ticket);
            if (TicketStatus.COMPLETED.equals(ticket.getStatus())) {
                WebhookTicketEvent webhookEvent = new WebhookTicketEvent(WebhookEventType.TICKET_RESOLVED, organizationId, currentUserName, ticket.getMainLandscapeId(), ticket.getId());
                applicationEventPublisher.publishEvent(webhookEvent);
            }

            for (Transport transport : getActiveTransports(ticket)) {
                transport.setActive(false);
                transportDao.update(transport);
                if (TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                    for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
                        ctsChildTransport.setActive(false);
                        transportDao.update(ctsChildTransport);
                    }
                }
            }
        }
    }

    /**
     * Replaces an existing non-PRO transport with new transport requests that use the newest
     * versions of its source objects. Steps: load and check the old transport, reject active
     * batch-import transports, find source objects that have a newer version (throwing if none
     * do), move every linked ticket back a stage, which cancels its transports, attach the newer
     * versions, then rebuild requests through the IN_TRANSPORT flow under a generated name.
     */
    @Transactional
    public List<CreateTransportRequest> cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(
        CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest,
        String organizationId,
        String currentUserName,
        String currentUserEmail
    ) {
        log.debug(
            "#createTransportWithLatestVersions: createTransportWithLatestVersionsRequest={}, organizationId={}, currentUserName={}, currentUserEmail={}",
            createTransportWithLatestVersionsRequest,
            organizationId,
            currentUserName,
            currentUserEmail
        );

        boolean batchMode = false;
        // Throws for PRO transports; batch mode is off for this lookup.
        Transport oldTransport = getAndCheckOldTransport(createTransportWithLatestVersionsRequest.getTransportId(), organizationId, false);
        if (oldTransport.isActive() && oldTransport.getBatchId() != null) {
            throw new ApplicationException("Operation is not allowed for active transports that were processed in context of batch import. " +
                "Resolve all tickets related to current batch and then try again.");
        }

        // Ids of the old transport's source objects whose nextVersionId is set; the same list is
        // later intersected with each ticket's links.
        List<String> allTrackedObjectIdsWhichHaveNextVersion = getAttachedTrackedObjectIdsWhichHaveNextVersion(oldTransport, organizationId);

        if (CollectionUtils.isEmpty(allTrackedObjectIdsWhichHaveNextVersion)) {
            throw new ApplicationException("All source Tracked Objects are the latest. " +
                "So it doesn't make sense to create a new Transport");
        }

        // Every ticket linked to the old transport takes part, not only the ticket the user
        // started from.
        List<String> ticketIds = Utils.getValuesList(
            transportDao.selectTransportToTicketLinksByTransportIds(Collections.singletonList(oldTransport.getId()), batchMode),
            TransportToTicketLink::getTicketId
        );

        // An IN_TRANSPORT, MIGRATED or COMPLETED ticket returns to IN_DEVELOPMENT with its
        // transports canceled; the later IN_TRANSPORT flow accepts only tickets that end in
        // IN_DEVELOPMENT.
        for (String ticketId : ticketIds) {
            moveTicketToPrevStage(ticketId, organizationId, currentUserName, currentUserEmail);
        }

        // Runs as a separate loop, so attaching starts only after every linked ticket has been
        // moved back.
        for (String ticketId : ticketIds) {
            attachLastVersionsOfTrackedObjects(ticketId, organizationId, allTrackedObjectIdsWhichHaveNextVersion, batchMode);
        }

        // Substitutes ${current_time} in the user-supplied template if present; otherwise the
        // template is used as is.
        String transportName = buildNewTransportName(createTransportWithLatestVersionsRequest.getTransportWithLatestVersionsName());

        // Reuses the import-only-configuration flag stored in the old transport's additional data,
        // so the new transports keep the same scope.
        return prepareCreateTransportRequests(ticketIds, organizationId, currentUserName, transportName, oldTransport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration(), batchMode);
    }

    /**
     * Builds requests for one landscape at a time with a fresh map of missing packages per
     * landscape. After the requests of a landscape are built, each ticket that needs packages
     * missing on the CPI targets gets those package objects attached. The returned list
     * concatenates all landscapes in map iteration order.
     */
    private List<CreateTransportRequest> prepareCreateTransportRequests(
        StartTransportsForTicketsRequest startTransportsForTicketsRequest,
        Map<String, List<Ticket>> landscapeIdToTickets,
        Map<String, Landscape> landscapeIdToLandscape,
        String organizationId,
        boolean batchMode
    ) {
        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        for (Map.Entry<String, List<Ticket>> landscapeIdToTicketsEntry : landscapeIdToTickets.entrySet()) {
            Landscape landscape = landscapeIdToLandscape.get(landscapeIdToTicketsEntry.getKey());
            List<Ticket> ticketsFromOneLandscape = landscapeIdToTicketsEntry.getValue();

            // Filled only by the CPI LATEST_VERSION branch, and only when the whole package
            // content is imported.
            Map<String, Set<String>> ticketIdToMissingPackageIdsToAttachMap = new HashMap<>();

            createTransportRequests.addAll(
                prepareCreateTransportRequestsForLandscape(
                    ticketsFromOneLandscape,
                    landscape,
                    ticketIdToMissingPackageIdsToAttachMap,
                    startTransportsForTicketsRequest.isImportOnlyIFlowConfiguration(),
                    batchMode
                )
            );

            // Attachments happen after request building, because the package objects have already
            // been added to the request sources by then.
            if (!ticketIdToMissingPackageIdsToAttachMap.isEmpty()) {
                for (Map.Entry<String, Set<String>> ticketIdToMissingPackageIdsToAttach : ticketIdToMissingPackageIdsToAttachMap.entrySet()) {
                    ticketTrackedObjectsLinkingService.attachTrackedObjects(
                        ticketIdToMissingPackageIdsToAttach.getKey(),
                        new ArrayList<>(ticketIdToMissingPackageIdsToAttach.getValue()),
                        null,
                        false,
                        false,
                        organizationId,
                        batchMode
                    );
                }
            }
        }

        return createTransportRequests;
    }

    /**
     * Tickets without active transports are skipped; any active transport whose status is not
     * IMPORTED adds a line. Lines are joined per ticket with a comma and newline, tickets with a
     * semicolon and newline, and everything is thrown as one ApplicationException. Example: two
     * tickets, each with one unfinished transport, give one message holding two "Impossible to
     * finish Ticket" blocks.
     */
    private void validateIfItIsPossibleToFinishTransports(List<Ticket> tickets) {
        List<String> ticketValidationErrors = new ArrayList<>();
        for (Ticket ticket : tickets) {
            List<Transport> transports = getActiveTransports(ticket);
            if (CollectionUtils.isEmpty(transports)) {
                continue;
            }

            List<String> transportValidationErrors = new ArrayList<>();

            for (Transport transport : transports) {
                if (!TransportStatus.IMPORTED.equals(transport.getStatus())) {
                    transportValidationErrors.add(String.format("Transport %s is in %s status", transport.getTechnicalTransportId(), transport.getStatus()));
                }
            }

            if (CollectionUtils.isNotEmpty(transportValidationErrors)) {
                ticketValidationErrors.add(String.format(
                    "Impossible to finish Ticket %s:%n%s",
                    ticket.getTechnicalTicketId(),
                    String.join(",\n", transportValidationErrors)
                ));
            }
        }

        if (CollectionUtils.isNotEmpty(ticketValidationErrors)) {
            throw new ApplicationException(String.format(
                "All relevant active Transports should be IMPORTED:%n%s",
                String.join(";\n", ticketValidationErrors)
            ));
        }
    }

    /**
     * Allowed starting points by type: MIGRATION from IN_DEVELOPMENT, IN_TRANSPORT, MIGRATED or
     * CANCELED; DEVELOPMENT from IN_TRANSPORT, COMPLETED or CANCELED. A missing ticket or another
     * type fails an Assert.
     */
    private Ticket getTicketAndDoValidationsForMovingToPrevStage(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()),
            "Only 'MIGRATION' and 'DEVELOPMENT' types are supported");

        Assert.isTrue((ticket.getTicketType().equals(TicketType.MIGRATION) && Arrays.asList(TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT, TicketStatus.MIGRATED, TicketStatus.CANCELED).contains(ticket.getStatus()))
                || (ticket.getTicketType().equals(TicketType.DEVELOPMENT) && Arrays.asList(TicketStatus.IN_TRANSPORT, TicketStatus.COMPLETED, TicketStatus.CANCELED).contains(ticket.getStatus())),
            "It's possible to switch to prev stage only if ticket has one of the following statuses: 'CANCELED', 'IN_DEVELOPMENT' (for MIGRATION type), 'IN_TRANSPORT', 'MIGRATED' (for MIGRATION type), 'COMPLETED' (for DEVELOPMENT type)");

        // Reopening a closed ticket (COMPLETED, MIGRATED or CANCELED) is blocked when its release
        // is RELEASED; stepping back from IN_TRANSPORT or IN_DEVELOPMENT ignores the release.
        if (Arrays.asList(TicketStatus.COMPLETED, TicketStatus.MIGRATED, TicketStatus.CANCELED).contains(ticket.getStatus())
            && ticket.getRelease() != null && ticket.getRelease().getStatus().equals(ReleaseStatus.RELEASED)) {
            throw new ApplicationException("It's impossible to reopen ticket, that related to 'Released' release");
        }

        return ticket;
    }

    /**
     * Accepts PREPARED, IN_DEVELOPMENT or IN_TRANSPORT for both supported types; the exact status
     * each caller needs, and the release rule, are checked by the callers.
     */
    private Ticket getTicketAndDoValidationsForMovingToNextStage(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()),
            "Only 'MIGRATION' and 'DEVELOPMENT' ticket types are supported");

        Assert.isTrue(Arrays.asList(TicketStatus.PREPARED, TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT)
                .contains(ticket.getStatus()),
            "It's possible to switch to next stage only if ticket has one of the following statuses: 'PREPARED', 'IN_DEVELOPMENT' and 'IN_TRANSPORT'");

        return ticket;
    }

    /**
     * Only IN_DEVELOPMENT and IN_TRANSPORT tickets can be canceled, which matches the statuses
     * searched in cancelActiveTicketsForLandscape.
     */
    private Ticket getTicketAndDoValidationsForCanceling(String ticketId, String organizationId) {
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);

        Assert.notNull(ticket, String.format("Ticket with id '%s' wasn't found", ticketId));
        Assert.isTrue(Arrays.asList(TicketType.MIGRATION, TicketType.DEVELOPMENT).contains(ticket.getTicketType()),
            "Only 'MIGRATION' and 'DEVELOPMENT' types are supported");

        Assert.isTrue(Arrays.asList(TicketStatus.IN_DEVELOPMENT, TicketStatus.IN_TRANSPORT).contains(ticket.getStatus()),
            "It's possible to cancel a ticket only if it has one of the following statuses: 'IN_DEVELOPMENT', 'IN_TRANSPORT'");

        return ticket;
    }

    /**
     * MIGRATION ends as MIGRATED and DEVELOPMENT as COMPLETED; any other type keeps its status,
     * although the validators have already rejected other types.
     */
    private void moveFromInTransportToNextStage(Ticket ticket) {
        if (ticket.getTicketType().equals(TicketType.MIGRATION)) {
            ticket.setStatus(TicketStatus.MIGRATED);
        } else if (ticket.getTicketType().equals(TicketType.DEVELOPMENT)) {
            ticket.setStatus(TicketStatus.COMPLETED);
        }
    }

    /**
     * Takes the list returned by getCttProObjects and filters it in place, keeping attached
     * objects whose group is among the ticket's source groups. Then it asks the linking service to
     * swap them for their latest versions, with status and optional license validation. Finally it
     * attaches dependent TPM objects for the TPM ids in the result when the landscape asks for
     * that.
     */
    private void attachLastVersionsOfTrackedObjectsIfNecessary(Ticket ticket, Landscape landscape, boolean validateObjectsLicense, boolean batchMode) {
        List<TrackedObject> trackedObjects = ticket.getCttProObjects();
        CollectionUtils.filter(trackedObjects, trackedObject -> {
            return ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId()) &&
                trackedObject.getAttachedToTicket();
        });
        List<String> trackedObjectIds = Utils.getValuesList(trackedObjects, TrackedObject::getId);
        // With nothing to update, neither linking call is made.
        if (trackedObjectIds.isEmpty()) {
            return;
        }

        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
            ticket,
            AttachTrackedObjectsRequest.builder()
                .organizationId(landscape.getOrganizationId())
                .ticketId(ticket.getId())
                .trackedObjectIds(trackedObjectIds)
                .validateTicketStatus(true)
                .validateObjectLicense(validateObjectsLicense)
                .useLatestVersions(true)
                .sourceTrackedObjectGroupIds(ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds())
                .addSourceTrackedObjectGroupIdsToTicket(true)
                .build(),
            batchMode
        );

        // Uses the TPM object ids filtered by the first call, so dependents are added only for
        // objects that call actually handled.
        ticketTrackedObjectsLinkingService.attachAllDependentTpmForSelectedTrackedObjectsIfRequired(
            ticket,
            landscape.getDeserializedAdditionalData().isAttachDependentObjectsForB2B(),
            attachTrackedObjectsResult.getFilteredTpmTrackedObjectIds(),
            landscape.getOrganizationId(),
            batchMode
        );
    }

    /**
     * Wraps the ticket ids into a StartTransportsForTicketsRequest and runs the normal
     * IN_TRANSPORT flow with license validation on. Afterwards it overwrites every request's name,
     * so names such as "Transport of Cpi objects" give way to the generated name.
     */
    private List<CreateTransportRequest> prepareCreateTransportRequests(
        List<String> ticketIds,
        String organizationId,
        String currentUserName,
        String transportName,
        boolean importOnlyIFlowConfiguration,
        boolean batchMode
    ) {
        StartTransportsForTicketsRequest startTransportsForTicketsRequest = new StartTransportsForTicketsRequest();
        startTransportsForTicketsRequest.setTicketIds(ticketIds);
        startTransportsForTicketsRequest.setImportOnlyIFlowConfiguration(importOnlyIFlowConfiguration);

        List<CreateTransportRequest> createTransportRequests = setStatusInTransportAndPrepareRequestsForTransportStarting(startTransportsForTicketsRequest, organizationId, currentUserName, true, batchMode);
        for (CreateTransportRequest createTransportRequest : createTransportRequests) {
            createTransportRequest.setName(transportName);
        }

        return createTransportRequests;
    }

    /**
     * Resolves the landscape's source objects, then picks the latest versions: objects with no
     * nextVersionId, plus every integration advisory object whatever its version. One random group
     * id is shared by every request built here, including all members of a composite landscape,
     * and the platform and workflow decide which builder runs.
     */
    private List<CreateTransportRequest> prepareCreateTransportRequestsForLandscape(
        List<Ticket> tickets,
        Landscape landscape,
        Map<String, Set<String>> ticketIdToMissingPackageIdsToAttachMap,
        boolean importOnlyIFlowConfiguration,
        boolean batchMode
    ) {
        Map<String, List<String>> trackedObjectIdToTicketIds = new HashMap<>();
        Set<TrackedObject> sourceTrackedObjects = resolveSourceTrackedObjectsForTickets(tickets, landscape, trackedObjectIdToTicketIds, batchMode);

        Set<TrackedObject> latestSourceTrackedObjectVersions = new HashSet<>();
        for (TrackedObject trackedObject : sourceTrackedObjects) {
            if (trackedObject.getNextVersionId() == null || TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
                latestSourceTrackedObjectVersions.add(trackedObject);
            }
        }

        // Generated once per landscape call, so the transports produced from one landscape can be
        // recognized as one group.
        String transportGroupId = UUID.randomUUID().toString();

        switch (landscape.getPlatform()) {
            case PRO:
                // Integrated transport management works on latest versions only.
                if (landscape.isUseIntegratedTransportManagement()) {
                    return createProTransportsForInternalTransportManagement(
                        landscape,
                        latestSourceTrackedObjectVersions,
                        trackedObjectIdToTicketIds,
                        transportGroupId
                    );
                } else {
                    // External transport management gets every source object; for this setup the
                    // objects were loaded with findTrackedObjectsForTicket rather than the
                    // latest-version search.
                    return createProTransportsForExternalTransportManagement(
                        landscape,
                        sourceTrackedObjects,
                        trackedObjectIdToTicketIds,
                        transportGroupId
                    );
                }
            case CPI:
                switch (landscape.getTransportWorkflow()) {
                    case LATEST_VERSION:
                        // Has to run before createCpiOrApiMgmtTransport, because it adds the
                        // missing package objects into latestSourceTrackedObjectVersions and the
                        // id-to-tickets map that the request builder then reads.
                        if (!importOnlyIFlowConfiguration) {
                            ticketIdToMissingPackageIdsToAttachMap.putAll(
                                addPackagesThatAreNeededToCreateOnTargetSystems(landscape, latestSourceTrackedObjectVersions, trackedObjectIdToTicketIds, batchMode)
                            );
                        }

                        return createCpiOrApiMgmtTransport(
                            landscape,
                            sourceTrackedObjects,
                            latestSourceTrackedObjectVersions,
                            trackedObjectIdToTicketIds,
                            transportGroupId,
                            TrackedObjectType.getCpiTypesAllowedForTransport(),
                            RegistryType.CLOUD_INTEGRATION,
                            importOnlyIFlowConfiguration
                        );
                    // Builds requests for every landscape of the composite, passing the resolved
                    // sources as both sets, so the versions attached to the ticket are used
                    // without filtering for the latest; no missing packages are added in this
                    // workflow.
                    case LOCKED_VERSION:
                        return compositeLandscapeSearchService
                            .getCompositeLandscapeById(landscape.getCompositeLandscapeId(), landscape.getOrganizationId(), batchMode)
                            .getLandscapes()
                            .stream()
                            .map(partOfCompositeLandscape ->
                                createCpiOrApiMgmtTransport(
                                    partOfCompositeLandscape,
                                    sourceTrackedObjects,
                                    sourceTrackedObjects,
                                    trackedObjectIdToTicketIds,
                                    transportGroupId,
                                    TrackedObjectType.getCpiTypesAllowedForTransport(),
                                    RegistryType.CLOUD_INTEGRATION,
                                    importOnlyIFlowConfiguration)
                            )
                            .flatMap(Collection::stream)
                            .toList();
                    default:
                        throw new IllegalStateException("Unexpected value: " + landscape.getTransportWorkflow());
                }
            // The import-only-configuration flag is always false for API management.
            case API_MANAGEMENT:
                return createCpiOrApiMgmtTransport(
                    landscape,
                    sourceTrackedObjects,
                    latestSourceTrackedObjectVersions,
                    trackedObjectIdToTicketIds,
                    transportGroupId,
                    TrackedObjectType.getApiManagementTypesAllowedForTransport(),
                    RegistryType.API_MANAGEMENT,
                    false
                );
            default:
                throw new ApplicationException(String.format("Platform %s is not supported", landscape.getPlatform()));
        }
    }

    /**
     * Collects the tracked objects of all given tickets that originate from the landscape's first
     * item, the source. It records every ticket id per object id before filtering, so the map also
     * holds objects that are dropped later. Expects at least one landscape item, since get(0) on
     * an empty list throws IndexOutOfBoundsException.
     */
    private Set<TrackedObject> resolveSourceTrackedObjectsForTickets(List<Ticket> tickets, Landscape landscape, Map<String, List<String>> trackedObjectIdToTicketIds, boolean batchMode) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        Set<TrackedObject> sourceTrackedObjects = new HashSet<>();

        for (Ticket ticket : tickets) {
            List<TrackedObject> trackedObjectsForTicket;
            // PRO with external transport management reads the objects exactly as linked; every
            // other setup asks for the latest tracked objects of the ticket.
            if (Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement()) {
                trackedObjectsForTicket = ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticket.getId(), false, ticket.getOrganizationId(), batchMode);
            } else {
                trackedObjectsForTicket = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), ticket.getOrganizationId(), batchMode);
            }
            Set<String> sourceTrackedObjectGroupIds = ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds();

            for (TrackedObject trackedObjectForTicket : trackedObjectsForTicket) {
                trackedObjectIdToTicketIds.computeIfAbsent(trackedObjectForTicket.getId(), k -> new ArrayList<>());
                trackedObjectIdToTicketIds.get(trackedObjectForTicket.getId()).add(ticket.getId());

                // On idempotent landscapes, objects outside the ticket's source groups are mapped
                // to the ticket but not used as sources; a null group set disables this skip.
                if (sourceTrackedObjectGroupIds != null && !sourceTrackedObjectGroupIds.contains(trackedObjectForTicket.getGroupId()) && landscape.isIdempotent()) {
                    continue;
                }

                sourceTrackedObjects.add(trackedObjectForTicket);

                // Children of integration advisory objects join the sources and are mapped to the
                // same ticket, whether or not they are linked to it directly.
                if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObjectForTicket.getObjectType())) {
                    for (TrackedObject childObject : trackedObjectForTicket.getChildObjects()) {
                        sourceTrackedObjects.add(childObject);
                        trackedObjectIdToTicketIds.computeIfAbsent(childObject.getId(), k -> new ArrayList<>());
                        trackedObjectIdToTicketIds.get(childObject.getId()).add(ticket.getId());
                    }
                }
            }
        }

        // Computed from the full set before filtering, so the CPI and API management helpers see
        // every candidate when they decide which names are virtual.
        Set<String> trackedObjectNamesToSkip = getTrackedObjectNamesToSkip(landscape, landscapeItems, sourceTrackedObjects);

        // keep only objects of the source agent that are attached to the ticket and are not virtual
        CollectionUtils.filter(sourceTrackedObjects, trackedObject -> {
            return trackedObject.getAgentId().equals(sourceLandscapeItem.getAgentId()) &&
                trackedObject.getAttachedToTicket() &&
                !trackedObjectNamesToSkip.contains(trackedObject.getName());
        });

        return sourceTrackedObjects;
    }

    /**
     * Binary landscapes skip nothing. Otherwise CPI and API management delegate to their platform
     * utilities, API management with the configured prefix, and every other platform, PRO
     * included, gets an empty set.
     */
    private Set<String> getTrackedObjectNamesToSkip(Landscape landscape, List<LandscapeItem> landscapeItems, Set<TrackedObject> trackedObjects) {
        Set<String> trackedObjectNamesToSkip;
        if (!landscape.isBinary()) {
            Set<String> namesOfVirtualObjects;
            switch (landscape.getPlatform()) {
                case CPI:
                    namesOfVirtualObjects = CpiTransportConfigurationUtils.getNamesOfVirtualObjects(landscapeItems, trackedObjects);
                    break;
                case API_MANAGEMENT:
                    namesOfVirtualObjects = ApiManagementTransportUtils.getNamesOfVirtualObjects(trackedObjects, apiManagementVirtualObjectPrefix);
                    break;
                default:
                    namesOfVirtualObjects = new HashSet<>();
            }
            trackedObjectNamesToSkip = namesOfVirtualObjects;
        } else {
            trackedObjectNamesToSkip = new HashSet<>();
        }
        return trackedObjectNamesToSkip;
    }

    /**
     * Finds packages that transported CPI objects need but that are neither in the transport nor
     * on the targets. Example: the set holds an object with swcName P1 and a PACKAGE named P2, so
     * P1 is missing; if some target has no package matching P1 after name mapping, the latest
     * non-deleted P1 package of the source agent is loaded, added to the set and mapped to the
     * tickets of that object. Returns ticket id to the package ids to attach.
     */
    private Map<String, Set<String>> addPackagesThatAreNeededToCreateOnTargetSystems(
        Landscape landscape,
        Set<TrackedObject> latestTrackedObjects,
        Map<String, List<String>> trackedObjectIdToTicketIds,
        boolean batchMode
    ) {
        Set<String> addedPackages = new HashSet<>();
        Set<String> neededPackagesNames = new HashSet<>();
        Map<String, Set<String>> packageNameToTicketIds = new HashMap<>();

        latestTrackedObjects.forEach(trackedObject -> {
            if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                addedPackages.add(trackedObject.getName());
            } else if (TrackedObjectType.getCpiCloudIntegrationTypesAllowedForTransport().contains(trackedObject.getObjectType())) {
                // For these CPI types swcName holds the name of the containing package.
                neededPackagesNames.add(trackedObject.getSwcName());

                packageNameToTicketIds.computeIfAbsent(trackedObject.getSwcName(), k -> new HashSet<>())
                    .addAll(trackedObjectIdToTicketIds.get(trackedObject.getId()));
            }
        });

        // Needed package names minus those already carried by a PACKAGE object in the transport.
        Set<String> missedPackagesNames = SetUtils.difference(neededPackagesNames, addedPackages);

        if (missedPackagesNames.isEmpty()) {
            return new HashMap<>();
        }

        Set<String> packageNamesToAdd = new HashSet<>();

        // Union over all targets: a package absent from even one target is added to the transport.
        for (LandscapeItem landscapeItem : landscape.getTargetLandscapeItems()) {
            packageNamesToAdd.addAll(
                getPackageNamesThatAreNeededToAddToTransport(landscape, landscapeItem, missedPackagesNames)
            );
        }

        if (packageNamesToAdd.isEmpty()) {
            return new HashMap<>();
        }

        // Searches the source agent for the latest, non-deleted PACKAGE objects with the collected
        // names; a name without a match simply produces nothing.
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
            .agentId(landscape.getSourceAgentId())
            .objectNames(new ArrayList<>(packageNamesToAdd))
            .objectTypes(Collections.singletonList(TrackedObjectType.PACKAGE))
            .isDeleted(false)
            .isLastObjects(true)
            .build();

        List<TrackedObject> packagesToAdd = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        Map<String, Set<String>> ticketIdToMissingPackageIdsToAttachMap = new HashMap<>();
        packagesToAdd.forEach(packageTrackedObject -> {
            packageNameToTicketIds.getOrDefault(packageTrackedObject.getName(), new HashSet<>())
                .forEach(ticketId ->
                    ticketIdToMissingPackageIdsToAttachMap.computeIfAbsent(ticketId, k -> new HashSet<>())
                        .add(packageTrackedObject.getId())
                );
            // Changes the caller's set, so the package travels in the same CPI request as the
            // objects that need it.
            latestTrackedObjects.add(packageTrackedObject);

            // Gives the package the same ticket ids as the objects that reference it, so
            // getTicketIdsRelatedToTrackedObjects can resolve it later.
            trackedObjectIdToTicketIds.put(
                packageTrackedObject.getId(),
                new ArrayList<>(packageNameToTicketIds.getOrDefault(packageTrackedObject.getName(), new HashSet<>()))
            );
        });

        return ticketIdToMissingPackageIdsToAttachMap;
    }

    /**
     * Returns the original names of missing packages that do not exist on the given target. With
     * mapping rules each name is first translated to its technical name on that target.
     * Collectors.toMap throws IllegalStateException if two missing names translate to the same
     * target name.
     */
    private Set<String> getPackageNamesThatAreNeededToAddToTransport(Landscape landscape, LandscapeItem targetLandscapeItem, Set<String> missedPackagesNames) {
        ParameterMappingRules mappingRules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();

        Map<String, String> newPackageNameToOldPackageNameMap;
        if (mappingRules != null) {
            newPackageNameToOldPackageNameMap = missedPackagesNames.stream()
                .collect(
                    Collectors.toMap(
                        name -> CpiTransportConfigurationUtils.createNewTechnicalName(name, targetLandscapeItem, TrackedObjectType.PACKAGE, landscape),
                        Function.identity()
                    )
                );
        } else {
            newPackageNameToOldPackageNameMap = missedPackagesNames.stream()
                .collect(Collectors.toMap(Function.identity(), Function.identity()));
        }

        // Removes every entry whose key, the name expected on the target, equals the technical
        // name of a package the target agent reports; only the remaining original names are
        // returned.
        integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(targetLandscapeItem.getAgent()),
            null
        ).forEach(integrationPackage -> newPackageNameToOldPackageNameMap.remove(integrationPackage.getTechnicalName()));

        return new HashSet<>(newPackageNameToOldPackageNameMap.values());
    }

    /**
     * Copies the ticket's transports into a new list before filtering it in place, so the ticket's
     * own collection is left untouched; returns only transports whose active flag is set.
     */
    private List<Transport> getActiveTransports(Ticket ticket) {
        List<Transport> transports = new ArrayList<>(ticket.getTransports());
        if (CollectionUtils.isEmpty(transports)) {
            return new ArrayList<>();
        }
        CollectionUtils.filter(transports, transport -> transport.isActive());
        return transports;
    }

    /**
     * Rejects PRO transports, since the latest-versions replacement supports only the other
     * platforms.
     */
    private Transport getAndCheckOldTransport(String transportId, String organizationId, boolean batchMode) {
        Transport oldTransport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, organizationId, batchMode);
        if (oldTransport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", transportId));
        }
        if (Platform.PRO.equals(oldTransport.getLandscape().getPlatform())) {
            throw new ApplicationException("Current operation is not available for PRO transports.");
        }
        return oldTransport;
    }

    /**
     * Filters the transport's item list in place down to source items, reloads their tracked
     * objects with batch mode off, and returns the ids of those that have a nextVersionId, meaning
     * a newer version exists.
     */
    private List<String> getAttachedTrackedObjectIdsWhichHaveNextVersion(Transport transport, String organizationId) {
        List<TransportItem> oldTransportItems = transport.getTransportItems();
        CollectionUtils.filter(oldTransportItems, transportItem -> transportItem.isSourceTransportItem());
        List<String> sourceTrackedObjectIds = Utils.getValuesList(oldTransportItems, TransportItem::getTrackedObjectId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(sourceTrackedObjectIds);
        List<TrackedObject> sourceTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        List<String> trackedObjectIdsWhichHaveNextVersion = new ArrayList<>();
        for (TrackedObject trackedObject : sourceTrackedObjects) {
            if (trackedObject.getNextVersionId() != null) {
                trackedObjectIdsWhichHaveNextVersion.add(trackedObject.getId());
            }
        }

        return trackedObjectIdsWhichHaveNextVersion;
    }

    /**
     * Attaches newer versions only for the outdated objects this ticket actually links. Example:
     * ticket links {a, b, c} and outdated ids {b, d} give {b}; with an empty intersection nothing
     * is called. The request also adds related TPM objects where required.
     */
    private void attachLastVersionsOfTrackedObjects(String ticketId, String organizationId, List<String> allTrackedObjectIdsWhichHaveNextVersion, boolean batchMode) {
        List<String> trackedObjectIdsWhichHaveNextVersion = Utils.getValuesList(ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode), TicketToTrackedObjectLink::getTrackedObjectId);
        CollectionUtils.filter(trackedObjectIdsWhichHaveNextVersion, allTrackedObjectIdsWhichHaveNextVersion::contains);

        if (CollectionUtils.isNotEmpty(trackedObjectIdsWhichHaveNextVersion)) {
            ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
                AttachTrackedObjectsRequest.builder()
                    .organizationId(organizationId)
                    .ticketId(ticketId)
                    .trackedObjectIds(trackedObjectIdsWhichHaveNextVersion)
                    .validateTicketStatus(true)
                    .validateObjectLicense(true)
                    .useLatestVersions(true)
                    .addAllRelatedTpmTrackedObjectsIfRequired(true)
                    .build(),
                false
            );
        }
    }

    /**
     * Example: "Hotfix ${current_time}" becomes "Hotfix " followed by the current time in
     * yyyy-MM-dd HH:mm:ss.SSS, formatted in the JVM default time zone; a template without the
     * token comes back unchanged. A null template makes Pattern.matcher throw
     * NullPointerException.
     */
    private String buildNewTransportName(String transportNameTemplate) {
        Date currentDate = new Date();

        Pattern pattern = Pattern.compile(ANY_CHARS_END_OF_LINE_CURRENT_TIME_ANY_CHARS_PATTERN);
        Matcher matcher = pattern.matcher(transportNameTemplate);
        if (matcher.matches()) {
            FastDateFormat dateFormat = FastDateFormat.getInstance(DATE_FORMAT_IN_TRANSPORT_NAME);
            String currentDateString = dateFormat.format(currentDate);
            // String.replace swaps every occurrence of the token, and all of them get the same
            // timestamp.
            return transportNameTemplate.replace("${current_time}", currentDateString);
        } else {
            return transportNameTemplate;
        }
    }

    /**
     * Splits the latest PRO objects by registry: each software component name under REPOSITORY
     * gets one FILE request, and all INTEGRATION_DIRECTORY objects share one WEB_SERVICE request.
     * Objects of transport types are skipped with a warning, and other registry types are ignored.
     * Example: r1 and r2 in component A, r3 in component B and one directory object d1 give three
     * requests.
     */
    private List<CreateTransportRequest> createProTransportsForInternalTransportManagement(Landscape landscape, Set<TrackedObject> latestTrackedObjects,
                                                                                           Map<String, List<String>> trackedObjectIdToTicketIds,
                                                                                           String transportGroupId) {
        List<String> directoryTrackedObjectIds = new ArrayList<>();
        Map<String, List<String>> swcNameToTrackedObjectIds = new HashMap<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())) {
                log.warn("Tracked object {} ({}) should not be transported", trackedObject.getName(), trackedObject.getObjectType());
                continue;
            }

            if (RegistryType.INTEGRATION_DIRECTORY.equals(trackedObject.getRegistryType())) {
                directoryTrackedObjectIds.add(trackedObject.getId());
            } else if (RegistryType.REPOSITORY.equals(trackedObject.getRegistryType())) {
                swcNameToTrackedObjectIds.computeIfAbsent(trackedObject.getSwcName(), k -> new ArrayList<>());
                List<String> repositoryTrackedObjectIds = swcNameToTrackedObjectIds.get(trackedObject.getSwcName());
                repositoryTrackedObjectIds.add(trackedObject.getId());
            }
        }
        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        for (Map.Entry<String, List<String>> entry : swcNameToTrackedObjectIds.entrySet()) {
            String swcName = entry.getKey();
            List<String> repositoryTrackedObjectIds = entry.getValue();

            // Set of ticket ids, so a ticket linked to several objects of the component appears
            // once in the request.
            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, repositoryTrackedObjectIds);


            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setName(String.format("Transport of %s objects", swcName));
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setType(TransportType.FILE);
            createTransportRequest.setRegistryType(RegistryType.REPOSITORY);
            createTransportRequest.setGroupId(transportGroupId);
            createTransportRequest.setTrackedObjectIds(repositoryTrackedObjectIds);
            createTransportRequest.setSwcName(swcName);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        // The directory request is built only if at least one directory object exists, unlike the
        // repository loop, which runs once per component found.
        if (CollectionUtils.isNotEmpty(directoryTrackedObjectIds)) {
            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, directoryTrackedObjectIds);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            createTransportRequest.setName("Transport of directory objects");
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setType(TransportType.WEB_SERVICE);
            createTransportRequest.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
            createTransportRequest.setGroupId(transportGroupId);

            createTransportRequest.setTrackedObjectIds(directoryTrackedObjectIds);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        return createTransportRequests;
    }

    /**
     * For external transport management the attached transport objects themselves drive the
     * requests: each parent transport object becomes one CTS_ROOT or FILE request. Its content
     * comes from the child links stored in TrackedObjectDao and from XI reference metadata not
     * matched by tracked objects. Throws if a CTS parent has no usable children or if no request
     * results at all.
     */
    private List<CreateTransportRequest> createProTransportsForExternalTransportManagement(Landscape landscape,
                                                                                           Set<TrackedObject> latestTrackedObjects,
                                                                                           Map<String, List<String>> trackedObjectIdToTicketIds,
                                                                                           String transportGroupId) {
        List<TrackedObject> parentTransportTrackedObjects = new ArrayList<>();
        Map<String, List<String>> childIdToParentIds = new HashMap<>();
        Map<String, List<String>> parentIdToChildIds = new HashMap<>();

        // Has to run first, because buildMappingBetweenParentsAndChildren reads the
        // child-to-parent links it fills.
        handleTransportTrackedObjects(latestTrackedObjects, childIdToParentIds, parentIdToChildIds, parentTransportTrackedObjects);

        Map<String, List<TrackedObject>> ctsRootIdToCtsChildren = new HashMap<>();
        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects = new HashMap<>();

        buildMappingBetweenParentsAndChildren(latestTrackedObjects, childIdToParentIds, ctsRootIdToCtsChildren, fileTransportIdToTrackedObjects);

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        for (TrackedObject parentTransportTrackedObject : parentTransportTrackedObjects) {
            TrackedObjectType parentObjectType = parentTransportTrackedObject.getObjectType();
            CreateTransportRequest createTransportRequest = new CreateTransportRequest();

            createTransportRequest.setName(parentTransportTrackedObject.getName());
            createTransportRequest.setLandscapeId(landscape.getId());
            // Ticket ids are taken straight from the id-to-tickets entry of the parent transport
            // object.
            createTransportRequest.setTicketIds(trackedObjectIdToTicketIds.get(parentTransportTrackedObject.getId()));
            createTransportRequest.setType(TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) ? TransportType.CTS_ROOT : TransportType.FILE);

            createTransportRequest.setGroupId(transportGroupId);
            createTransportRequest.setExternalId(parentTransportTrackedObject.getExternalId());

            List<TrackedObject> ctsChildren = ctsRootIdToCtsChildren.getOrDefault(parentTransportTrackedObject.getId(), new ArrayList<>());

            // A CTS parent needs at least one attached child object of a child transport type.
            if (TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) && CollectionUtils.isEmpty(ctsChildren)) {
                throw new ApplicationException(String.format("CTS Transport %s doesn't have children attached to the Ticket",
                    parentTransportTrackedObject.getName()));
            }

            for (TrackedObject ctsChild : ctsChildren) {
                handleCtsChildTrackedObjects(ctsChild, parentIdToChildIds, fileTransportIdToTrackedObjects, createTransportRequest);
            }

            // Child handling may yield neither objects nor unregistered references for any child;
            // in that case the CTS request would be empty, so it is rejected here.
            if (TrackedObjectType.CTS_TRANSPORT.equals(parentObjectType) &&
                MapUtils.isEmpty(createTransportRequest.getCtsChildIdToTrackedObjectIds()) &&
                MapUtils.isEmpty(createTransportRequest.getCtsChildIdToXiReferenceMetadataList())) {
                throw new ApplicationException(String.format("CTS Transport %s should have at least one child transport with objects attached to the Ticket or with links not registered in IRT",
                    parentTransportTrackedObject.getName()));
            }

            // Runs for CTS parents as well as file parents; it adds the parent's own direct file
            // children and unmatched references to the request.
            handleFileTransportChildTrackedObjects(parentTransportTrackedObject, parentIdToChildIds, fileTransportIdToTrackedObjects, createTransportRequest);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        // Reached when no attached object has a parent transport type.
        if (CollectionUtils.isEmpty(createTransportRequests)) {
            throw new ApplicationException("List of requests for transport creation is empty. " +
                "Please check that correct CTS/File transport tracked objects are attached to the ticket");
        }

        return createTransportRequests;
    }

    /**
     * Produces at most one request per call. Import-only on CPI selects, from the full source set,
     * the iflows whose configuration is also present; every other case keeps the latest objects of
     * the allowed types plus the related TPM objects. If nothing is left, the result is an empty
     * list.
     */
    private List<CreateTransportRequest> createCpiOrApiMgmtTransport(
        Landscape landscape,
        Set<TrackedObject> trackedObjects,
        Set<TrackedObject> latestTrackedObjects,
        Map<String, List<String>> trackedObjectIdToTicketIds,
        String transportGroupId,
        List<TrackedObjectType> trackedObjectTypes,
        RegistryType registryType,
        boolean importOnlyIFlowConfiguration
    ) {
        List<TrackedObject> filteredTrackedObjects;
        if (registryType.equals(RegistryType.CLOUD_INTEGRATION) && importOnlyIFlowConfiguration) {
            filteredTrackedObjects = getOnlyCpiIflowsHavingTheirConfigurationsAttachedToTheTicket(trackedObjects);
        } else {
            filteredTrackedObjects = filterTrackedObjectsForCpiOrApiMgmt(latestTrackedObjects, trackedObjectTypes);
        }

        List<CreateTransportRequest> createTransportRequests = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(filteredTrackedObjects)) {
            List<String> filteredTrackedObjectIds = Utils.getValuesList(filteredTrackedObjects, TrackedObject::getId);

            Set<String> ticketIds = getTicketIdsRelatedToTrackedObjects(trackedObjectIdToTicketIds, filteredTrackedObjectIds);

            CreateTransportRequest createTransportRequest = new CreateTransportRequest();
            // Both defaults can be overwritten later by prepareCreateTransportRequests when a
            // generated name is supplied.
            createTransportRequest.setName(RegistryType.CLOUD_INTEGRATION.equals(registryType) ? "Transport of Cpi objects" : "Transport of API Proxy objects");
            createTransportRequest.setLandscapeId(landscape.getId());
            createTransportRequest.setTicketIds(new ArrayList<>(ticketIds));
            createTransportRequest.setRegistryType(registryType);

            createTransportRequest.setGroupId(transportGroupId);
            createTransportRequest.setTrackedObjectIds(filteredTrackedObjectIds);
            createTransportRequest.setImportOnlyIFlowConfiguration(importOnlyIFlowConfiguration);

            createTransportRequests.add(createTransport(createTransportRequest));
        }

        return createTransportRequests;
    }

    /**
     * Sorts every object that has at least one parent link. Child transport types go into the CTS
     * root map, everything else into the file transport map, and both are keyed by each parent id,
     * so an object with two parents is listed under both. Objects without parents are ignored.
     */
    private void buildMappingBetweenParentsAndChildren(
        Set<TrackedObject> latestTrackedObjects,
        Map<String, List<String>> childIdToParentIds,
        Map<String, List<TrackedObject>> ctsRootIdToCtsChildren,
        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects
    ) {
        for (TrackedObject trackedObject : latestTrackedObjects) {
            List<String> parentIds = childIdToParentIds.get(trackedObject.getId());

            if (TrackedObjectType.getChildTransportObjectTypes().contains(trackedObject.getObjectType()) && CollectionUtils.isNotEmpty(parentIds)) {
                for (String parentId : parentIds) {
                    List<TrackedObject> ctsChildren = ctsRootIdToCtsChildren.computeIfAbsent(parentId, k -> new ArrayList<>());
                    ctsChildren.add(trackedObject);
                }
            } else if (CollectionUtils.isNotEmpty(parentIds)) {
                for (String parentId : parentIds) {
                    List<TrackedObject> trackedObjects = fileTransportIdToTrackedObjects.computeIfAbsent(parentId, k -> new ArrayList<>());
                    trackedObjects.add(trackedObject);
                }
            }
        }
    }

    /**
     * For each object of a transport type, loads its child ids from the DAO and records the links
     * in both directions. Only objects of parent transport types become request roots; other
     * transport objects, such as CTS children, only contribute links.
     */
    private void handleTransportTrackedObjects(Set<TrackedObject> latestTrackedObjects, Map<String, List<String>> childIdToParentIds, Map<String, List<String>> parentIdToChildIds, List<TrackedObject> parentTransportTrackedObjects) {
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())) {
                List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), false);
                parentIdToChildIds.put(trackedObject.getId(), childIds);
                for (String childId : childIds) {
                    List<String> parentIdsForChild = childIdToParentIds.computeIfAbsent(childId, k -> new ArrayList<>());
                    parentIdsForChild.add(trackedObject.getId());
                }

                if (TrackedObjectType.getParentTransportObjectTypes().contains(trackedObject.getObjectType())) {
                    parentTransportTrackedObjects.add(trackedObject);
                }
            }
        }
    }

    /**
     * Keeps a CPI_IFLOW when the configuration name derived from its own name by
     * buildNameForIFlowConfiguration matches an attached CPI_IFLOW_CONFIGURATION. The
     * configuration objects are not returned themselves, and neither is any other type.
     */
    private List<TrackedObject> getOnlyCpiIflowsHavingTheirConfigurationsAttachedToTheTicket(Set<TrackedObject> latestTrackedObjects) {
        List<String> iflowConfigurationNames = new ArrayList<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.CPI_IFLOW_CONFIGURATION.equals(trackedObject.getObjectType())) {
                iflowConfigurationNames.add(trackedObject.getName());
            }
        }

        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();
        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                // The name comparison is exact, on the name as stored.
                if (iflowConfigurationNames.contains(TrackedObject.buildNameForIFlowConfiguration(trackedObject.getName())))
                    filteredTrackedObjects.add(trackedObject);
            }
        }

        return filteredTrackedObjects;
    }

    /**
     * Non-TPM objects stay if their type is allowed. TPM objects are handled separately:
     * agreements and integration advisory objects always stay, and other TPM objects stay only if
     * they are a child of one of the included agreements. Example: agreement A with child p, plus
     * TPM objects p and q, keeps A and p and logs a warning for q.
     */
    private List<TrackedObject> filterTrackedObjectsForCpiOrApiMgmt(Set<TrackedObject> latestTrackedObjects, List<TrackedObjectType> trackedObjectTypes) {
        List<TrackedObject> filteredTrackedObjects = new ArrayList<>();

        List<String> agreementTrackedObjectIds = new ArrayList<>();
        List<TrackedObject> otherTpmTrackedObjects = new ArrayList<>();

        for (TrackedObject trackedObject : latestTrackedObjects) {
            if (TrackedObjectType.isTpmObject(trackedObject.getObjectType())) {
                if (trackedObject.getObjectType() == TrackedObjectType.CLOUD_AGREEMENT) {
                    agreementTrackedObjectIds.add(trackedObject.getId());
                    filteredTrackedObjects.add(trackedObject);
                } else {
                    if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
                        filteredTrackedObjects.add(trackedObject);
                    } else {
                        otherTpmTrackedObjects.add(trackedObject);
                    }
                }
            } else if (trackedObjectTypes.contains(trackedObject.getObjectType())) {
                filteredTrackedObjects.add(trackedObject);
            }
        }

        // Children of all agreements are merged into one list, so membership is not tied to a
        // specific agreement.
        List<String> allAgreementsChildren = new ArrayList<>();
        for (String agreementTrackedObjectId : agreementTrackedObjectIds) {
            allAgreementsChildren.addAll(
                trackedObjectDao.getAllChildLinksByObjectId(agreementTrackedObjectId, false)
            );
        }

        for (TrackedObject tpmTrackedObject : otherTpmTrackedObjects) {
            if (allAgreementsChildren.contains(tpmTrackedObject.getId())) {
                filteredTrackedObjects.add(tpmTrackedObject);
            } else {
                log.warn("{} ({}) is not linked with Agreements used in the Ticket, so it is skipped", tpmTrackedObject.getDisplayedName(), tpmTrackedObject.getObjectType());
            }
        }
        return filteredTrackedObjects;
    }

    /**
     * Creates nothing: it stamps a random request id and trims the external id, where
     * commons-lang's trim keeps null as null.
     */
    private CreateTransportRequest createTransport(CreateTransportRequest createTransportRequest) {
        String requestId = UUID.randomUUID().toString();
        createTransportRequest.setRequestId(requestId);
        createTransportRequest.setExternalId(StringUtils.trim(createTransportRequest.getExternalId()));
        return createTransportRequest;
    }

    /**
     * Union of the ticket ids of all given objects, without duplicates. Every id must have an
     * entry in the map, since a missing key gives null and addAll(null) throws
     * NullPointerException.
     */
    private Set<String> getTicketIdsRelatedToTrackedObjects(Map<String, List<String>> trackedObjectIdToTicketIds, List<String> trackedObjectIds) {
        Set<String> ticketIds = new HashSet<>();
        for (String trackedObjectId : trackedObjectIds) {
            ticketIds.addAll(trackedObjectIdToTicketIds.get(trackedObjectId));
        }
        return ticketIds;
    }

    /**
     * Adds to the request this CTS child's file-transport objects and its XI references that no
     * known tracked object covers, each keyed by the child id. A child with neither is only
     * logged; the parent-level check decides whether the request as a whole is rejected.
     */
    private void handleCtsChildTrackedObjects(
        TrackedObject ctsChild,
        Map<String, List<String>> parentIdToChildIds,
        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects,
        CreateTransportRequest createTransportRequest
    ) {
        List<TrackedObject> trackedObjects = fileTransportIdToTrackedObjects.getOrDefault(ctsChild.getId(), new ArrayList<>());
        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            createTransportRequest.getCtsChildIdToTrackedObjectIds().put(ctsChild.getId(), Utils.getValuesList(trackedObjects, TrackedObject::getId));
        }

        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = filterXiReferenceMetadataList(ctsChild, trackedObjects, parentIdToChildIds);
        if (CollectionUtils.isNotEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            createTransportRequest.getCtsChildIdToXiReferenceMetadataList().put(ctsChild.getId(), xiReferenceMetadataNotFoundAmongTrackedObjects);
        }

        if (CollectionUtils.isEmpty(trackedObjects) && CollectionUtils.isEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            log.error("CTS Child Transport {} doesn't have either children attached to the Ticket or links not registered in IRT", ctsChild.getName());
        }
    }

    /**
     * Merges the parent's own file children and unmatched references into the request's flat
     * lists; the references are also stored under the parent id in the per-child reference map.
     */
    private void handleFileTransportChildTrackedObjects(
        TrackedObject parentTransportTrackedObject,
        Map<String, List<String>> parentIdToChildIds,
        Map<String, List<TrackedObject>> fileTransportIdToTrackedObjects,
        CreateTransportRequest createTransportRequest
    ) {
        TrackedObjectType parentObjectType = parentTransportTrackedObject.getObjectType();

        List<TrackedObject> fileTransportChildTrackedObjects = fileTransportIdToTrackedObjects.getOrDefault(parentTransportTrackedObject.getId(), new ArrayList<>());
        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = filterXiReferenceMetadataList(
            parentTransportTrackedObject,
            fileTransportChildTrackedObjects,
            parentIdToChildIds
        );
        if (CollectionUtils.isNotEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)) {
            createTransportRequest.getCtsChildIdToXiReferenceMetadataList().put(parentTransportTrackedObject.getId(), xiReferenceMetadataNotFoundAmongTrackedObjects);
        }

        // Only ID and ESR file transports have to have content; a CTS parent passes this check
        // with no direct file children.
        if ((TrackedObjectType.ID_FILE_TRANSPORT.equals(parentObjectType) || TrackedObjectType.ESR_FILE_TRANSPORT.equals(parentObjectType)) &&
            CollectionUtils.isEmpty(fileTransportChildTrackedObjects) && CollectionUtils.isEmpty(xiReferenceMetadataNotFoundAmongTrackedObjects)
        ) {
            throw new ApplicationException(
                String.format(
                    "File Transport %s doesn't have either children attached to the Ticket or links not registered in IRT",
                    parentTransportTrackedObject.getName()
                )
            );
        }

        createTransportRequest.getTrackedObjectIds().addAll(Utils.getValuesList(fileTransportChildTrackedObjects, TrackedObject::getId));
        createTransportRequest.getXiReferenceMetadataList().addAll(xiReferenceMetadataNotFoundAmongTrackedObjects);
    }

    /**
     * Returns the XI reference entries of the given object whose versionId no known tracked object
     * carries. Known versions come from the supplied objects plus the children stored for the
     * object in the DAO. Example: references with versions v1, v2 and v3 against known versions
     * {v1, v3} return the v2 entry.
     */
    private List<XiReferenceMetadata> filterXiReferenceMetadataList(
        TrackedObject trackedObject,
        List<TrackedObject> trackedObjects,
        Map<String, List<String>> parentIdToChildIds
    ) {
        List<String> trackedObjectIdsWhichShouldBeAttachedAccordingToTheHierarchy = parentIdToChildIds.getOrDefault(trackedObject.getId(), new ArrayList<>());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(trackedObject.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIdsWhichShouldBeAttachedAccordingToTheHierarchy);
        // Loads the children from the DAO even when they are not attached to the ticket, so a
        // reference to any registered child counts as matched.
        List<TrackedObject> trackedObjectsWhichShouldBeAttachedAccordingToTheHierarchy = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

        Set<String> versionIds = Utils.getValuesSet(trackedObjects, TrackedObject::getExternalVersionId);
        versionIds.addAll(Utils.getValuesSet(trackedObjectsWhichShouldBeAttachedAccordingToTheHierarchy, TrackedObject::getExternalVersionId));

        List<XiReferenceMetadata> xiReferenceMetadataList = trackedObject.getDeserializedAdditionalData().getXiReferenceMetadataList();
        List<XiReferenceMetadata> xiReferenceMetadataNotFoundAmongTrackedObjects = new ArrayList<>();
        for (XiReferenceMetadata xiReferenceMetadata : xiReferenceMetadataList) {
            if (!versionIds.contains(xiReferenceMetadata.getVersionId())) {
                xiReferenceMetadataNotFoundAmongTrackedObjects.add(xiReferenceMetadata);
            }
        }

        return xiReferenceMetadataNotFoundAmongTrackedObjects;
    }
}
