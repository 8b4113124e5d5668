/*
 * Exposes the ticket REST API under /api/ticket. Each handler turns an HTTP request into one or
 * more calls on the ticket, transport, report and user services, then wraps the outcome in a
 * ResponseDto. Nearly every handler reads the caller's organization id from userSearchService and
 * passes it to the service it calls. Most write operations call landscapeAccessValidator before
 * the service that changes data, and this runs after the role check from @Secured. The
 * single-ticket and batch status transitions share one rule: when related tickets must move
 * together, the handler returns those tickets for selection and changes nothing. Report building
 * is handed to a Camel route, and the finished report is downloaded later by report id.
 */
package com.garravan.irt.devops.ticket.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.dto.request.AttachDependentObjectsRequest;
import com.garravan.irt.common.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.daowrapper.UserDao;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketAlertsLinkingService;
import com.garravan.irt.devops.ticket.TicketBatchStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketDeletionService;
import com.garravan.irt.devops.ticket.TicketReportService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketTestCasesLinkingService;
import com.garravan.irt.devops.ticket.TicketTestCasesSearchService;
import com.garravan.irt.devops.ticket.TicketTestSuiteRunningService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketUpdateService;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.ticket.dto.response.GetTicketsForTicketTransitionSelectionResponse;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForTicketTransitionSelection;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationMigrationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.LicenseService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ATTACH_ALERTS_TO_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ATTACH_DEPENDENT_OBJECTS_TO_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ATTACH_TRACKED_OBJECTS_TO_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.BUILD_TICKET_REPORT;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.CANCEL_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.CREATE_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DELETE_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DELETE_TICKET_REPORT;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.DETACH_TRACKED_OBJECTS_FROM_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.LINK_TICKET_WITH_TESTCASES;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.LOOKUP_TESTCASES_FOR_TICKET;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.MOVE_TICKET_TO_NEXT_STAGE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.MOVE_TICKET_TO_PREV_STAGE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.RESOLVE_TICKETS_IN_BATCH_MODE;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.UPDATE_TICKET;
import static com.garravan.irt.devops.ticket.dto.TicketTransition.TO_DEVELOPMENT;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Spring builds this controller through the Lombok-generated constructor, which takes every final
 * field, so a new dependency only needs another private final field. The controller keeps no
 * per-request state. Each handler asks userSearchService for the current organization, name or
 * email inside the request instead of caching them.
 */
@RestController
@RequestMapping("/api/ticket")
@Slf4j
@RequiredArgsConstructor
public class TicketController {

    private final TicketSearchService ticketSearchService;
    private final TicketCreationService ticketCreationService;
    private final TicketUpdateService ticketUpdateService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TicketTestCasesSearchService ticketTestCasesSearchService;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final TicketTestSuiteRunningService ticketTestSuiteRunningService;
    private final TicketAlertsLinkingService ticketAlertsLinkingService;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final TransportConfigurationMigrationService transportConfigurationMigrationService;
    /**
     * Supplies the caller's organization id, user name, email and full AuthorizedUser. Handlers
     * call it inside each request, and some call it several times in one handler.
     */
    private final UserSearchService userSearchService;
    private final TicketReportService ticketReportService;
    private final TicketBatchStatusTransitionService ticketBatchStatusTransitionService;
    private final TicketDeletionService ticketDeletionService;
    private final LicenseService licenseService;
    /**
     * Runs the landscape-level permission check for a named Operation, by one ticket id, a list of
     * ticket ids or a landscape id. Handlers call it before the changing service call, so anything
     * it raises ends the request before that call happens. checkIfUserCanWorkWithLandscape is the
     * one use that returns a flag instead, and that flag only feeds the permissions sent back by
     * getTicketById.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;
    /**
     * Camel producer used only by buildTicketReport, to send a report request to
     * TICKET_REPORT_PREPARING_ROUTE.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only by getTicketReport, to load a stored report blob by report id and organization id.
     */
    private final BlobStoreEntryMapper blobStoreEntryMapper;
    /**
     * Used only by getTicketById, to fetch test-run statistics for the organization when the
     * ticket's last testing template run has test runs.
     */
    private final RuntimeStatisticsServiceFacade runtimeStatisticsServiceFacade;
    /**
     * Used only by getAvailableTicketsForReuse.
     */
    private final TransportHistoryEdgeService transportHistoryEdgeService;
    /**
     * Used only by substituteChangeByValue, to load the organization's user-name map.
     */
    private final UserDao userDao;

    @PostMapping(path = "/search", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        log.info("GET /api/ticket");
        List<Ticket> tickets = ticketSearchService.searchByCriteria(
            ticketsSearchRequestV1.toTicketSearchCriteria(
                userSearchService.retrieveOrganizationId()
            ),
            false
        );
        log.debug("GET /api/ticket successfully finished");
        return ResponseDto.create()
            .data(tickets)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Filters tickets with the UI filter request. The response object from getTicketsByFilter is
     * returned as data without changes. Instead of an editable flag, it attaches UserPermissions
     * built from the same three-role test, with false as the landscape flag because no single
     * landscape is involved here.
     */
    @PostMapping(value = "/filter", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTicketsByFilter(@RequestBody TicketFilterRequest ticketFilterRequest) {
        TicketFilter ticketFilter = ticketFilterRequest.toTicketFilter(
            userSearchService.retrieveOrganizationId()
        );
        GetTicketsByFilterResponse responseData = ticketSearchService.getTicketsByFilter(ticketFilter);
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        UserPermissions userPermissions = UserPermissions.initForTickets(adminOrDevopsOperatorOrDevopsManager, false);
        return ResponseDto.create()
            .data(responseData)
            .userPermissions(userPermissions);
    }

    /**
     * Lists the tickets linked to one tracked object inside the caller's organization. The
     * editable flag follows the same three-role rule as searchTickets.
     */
    @GetMapping(path = "/tracked-object-id/{trackedObjectId}", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectTicketsByTrackedObjectId(
        @PathVariable("trackedObjectId") String trackedObjectId
    ) {
        log.info("GET /api/ticket/tracked-object-id/{}", trackedObjectId);
        List<Ticket> tickets = ticketSearchService.getTicketsByTrackedObjectId(
            trackedObjectId,
            userSearchService.retrieveOrganizationId()
        );
        log.debug("GET /api/ticket/tracked-object-id/{} successfully finished: {}", trackedObjectId, tickets);
        return ResponseDto.create()
            .data(tickets)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Validation is done by the main landscape id from the request, because there is no ticket id
     * yet to check against. The creator is recorded by the caller's email. A LicenseException from
     * the creation service is not caught and propagates to the framework.
     */
    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createTicket(@RequestBody CreateTicketRequest createTicketRequest) throws LicenseException {
        log.info("POST /api/ticket: {}", createTicketRequest);
        landscapeAccessValidator.validateByLandscapeId(CREATE_TICKET, createTicketRequest.getMainLandscapeId());
        Ticket createdTicket = ticketCreationService.createTicket(
            createTicketRequest,
            userSearchService.retrieveCurrentUserEmail(),
            userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket: {} successfully finished", createTicketRequest);
        return ResponseDto.create()
            .data(createdTicket)
            .message("Ticket was successfully created");
    }

    /**
     * Checks access by the target ticket id from the request body, then links the alerts under the
     * caller's organization. A LicenseException from the linking service propagates unchanged. The
     * success message is returned without any data.
     */
    @PostMapping(path = "/attach-alerts", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAlerts(
        @RequestBody AttachAlertsToTicketRequest attachAlertsToTicketRequest
    ) throws LicenseException {
        log.info("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        landscapeAccessValidator.validateByTicketId(ATTACH_ALERTS_TO_TICKET, attachAlertsToTicketRequest.getTicketId());
        ticketAlertsLinkingService.attachAlerts(attachAlertsToTicketRequest, userSearchService.retrieveOrganizationId());
        log.debug("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        return ResponseDto.create()
            .message("Alert(s) was/were successfully attached to the Ticket");
    }

    /**
     * The ticket id used for validation is read from the nested ticket. If getTicket() returns
     * null, the request fails at the validation line, before any update is attempted. The update
     * itself receives the whole request and the caller's organization id.
     */
    @PutMapping(produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTicket(@RequestBody UpdateTicketRequest updateTicketRequest) {
        log.info("PUT /api/ticket: {}", updateTicketRequest);
        landscapeAccessValidator.validateByTicketId(UPDATE_TICKET, updateTicketRequest.getTicket().getId());
        ticketUpdateService.updateTicket(updateTicketRequest, userSearchService.retrieveOrganizationId());
        log.debug("PUT /api/ticket {} successfully finished", updateTicketRequest);
        return ResponseDto.create()
            .message("Ticket was successfully updated");
    }

    /**
     * Starts the ticket's test cases on the test systems named in the body. The path segment may
     * be a ticket id or a technical ticket id, and the service resolves which one it is. No
     * landscape check is done in this handler. The response carries either a plain success message
     * or one that lists the preparation warnings, plus the id of the started testing template run.
     */
    @PostMapping(value = "/{ticketIdOrTechnicalTicketId}/run", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTicket(
        @PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        log.info("POST /api/ticket/{}/run?disableAutomaticPolling={}. Request body: {}", ticketIdOrTechnicalTicketId, disableAutomaticPolling, runTicketRequest);
        // Must run before getRunOnCriteriaList is read below, so the service receives the criteria
        // list as this conversion leaves it.
        runTicketRequest.convertTestSystemIdsToRunOnCriteriaList();
        TicketRunningResult ticketRunningResult = ticketTestSuiteRunningService.runTicket(
            ticketIdOrTechnicalTicketId,
            runTicketRequest.getRunOnCriteriaList(),
            userSearchService.retrieveOrganizationId(),
            Boolean.parseBoolean(disableAutomaticPolling)
        );
        log.debug("POST /api/ticket/{}/run successfully finished", ticketIdOrTechnicalTicketId);
        String message;
        // Warnings do not fail the call; they change only the message. For example, warnings ["A",
        // "B"] produce "Ticket's test cases were successfully started with warnings: \n A\nB". A
        // null or empty warning list gives the plain message.
        if (CollectionUtils.isNotEmpty(ticketRunningResult.getTestCasePreparationWarnings())) {
            message = String.format(
                "Ticket's test cases were successfully started with warnings: \n %s",
                StringUtils.join(ticketRunningResult.getTestCasePreparationWarnings(), "\n")
            );
        } else {
            message = "Ticket's test cases were successfully started";
        }
        // The run id is returned as the custom property testingTemplateRunId, next to the message,
        // and not as data.
        return ResponseDto.create()
            .message(message)
            .customProperty("testingTemplateRunId", ticketRunningResult.getTestingTemplateRunId());
    }

    /**
     * Checks access, then asks the batch service which tickets must take the TO_DEVELOPMENT
     * transition together with this one. The stage move happens only when that list has at most
     * one entry. With more entries, the list is returned for selection and no ticket changes
     * status.
     */
    @PostMapping(value = "/{id}/move-to-prev-stage", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToPrevStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-prev-stage", ticketId);
        landscapeAccessValidator.validateByTicketId(MOVE_TICKET_TO_PREV_STAGE, ticketId);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList = ticketBatchStatusTransitionService.getTicketsForBatchResolution(
            ticketId,
            organizationId,
            TO_DEVELOPMENT
        );
        // For example, if this ticket shares a batch with one other ticket, the list has 2
        // entries. The response then carries both tickets in a
        // GetTicketsForTicketTransitionSelectionResponse, without a message.
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }
        // Reached with 0 or 1 related tickets. The move to the previous stage receives both the
        // user name and the email, unlike the next-stage move, which receives only the name.
        ticketStatusTransitionService.moveTicketToPrevStage(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        log.debug("POST /api/ticket/{}/move-to-prev-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to prev stage");
    }

    /**
     * Follows the same pattern as moveTicketToPrevStage, but checks batch companions for the
     * RESOLVE transition. With more than one entry it returns the selection list. Otherwise it
     * moves only this ticket, passing the user name but no email.
     */
    @PostMapping(value = "/{id}/move-to-next-stage", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToNextStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-next-stage", ticketId);
        landscapeAccessValidator.validateByTicketId(MOVE_TICKET_TO_NEXT_STAGE, ticketId);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList = ticketBatchStatusTransitionService.getTicketsForBatchResolution(
            ticketId,
            organizationId,
            TicketTransition.RESOLVE
        );
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }
        ticketStatusTransitionService.moveTicketToNextStage(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName()
        );
        log.debug("POST /api/ticket/{}/move-to-next-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to next stage");
    }

    /**
     * Batch resolve in three ordered steps. First, the completeness check may return a selection
     * list and stop. Next, access is validated for all requested ticket ids. Last, the whole
     * request is resolved in one service call. A request answered with a selection list never
     * reaches validation or resolution.
     */
    @PostMapping(value = "/resolve-tickets", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveTickets(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/resolve-tickets. Body: {}", resolveTicketInBatchModeRequest);

        // A non-empty list means that some ticket linked to a requested one is missing from the
        // request, or that the batch service added a ticket it finds relevant. In that case the
        // client gets the list to choose from.
        List<TicketDtoForTicketTransitionSelection> ticketsHavingSameBatchIds = prepareRequestForBatchResolutionAddingMissingTicketsIfNeeds(resolveTicketInBatchModeRequest);
        if (!ticketsHavingSameBatchIds.isEmpty()) {
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketsHavingSameBatchIds));
        }
        List<String> ticketIds = resolveTicketInBatchModeRequest.getItems().stream().map(ResolveTicketInBatchModeRequest.Item::getTicketId).toList();

        // Validation covers only the ticket ids in the request items, collected through
        // Utils.getValuesList. Tickets that appeared in the selection check are not validated
        // here, because that path has already returned.
        landscapeAccessValidator.validateByTicketIds(RESOLVE_TICKETS_IN_BATCH_MODE, Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId));

        // The whole request is passed on, so each item is resolved with the transition it carries
        // itself.
        ticketBatchStatusTransitionService.resolveTicketsInTheSameBatch(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        return ResponseDto.create()
                          .message("Tickets were successfully resolved");
    }

    /**
     * Collects the tickets the client must review before a batch transition. It returns an empty
     * list when nothing is missing. For each item it asks which tickets share that item's
     * transition, and lets the batch service add a ticket with in-progress transportation. If any
     * returned ticket is not among the requested ids, it adds the item's own entry first and then
     * those outside tickets. Entries are not deduplicated, so a ticket reached through two items
     * appears twice.
     */
    private List<TicketDtoForTicketTransitionSelection> prepareRequestForBatchResolutionAddingMissingTicketsIfNeeds(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TicketDtoForTicketTransitionSelection> allTicketsForTicketTransitionSelection = new ArrayList<>();
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            List<TicketDtoForTicketTransitionSelection> ticketsForPossibleTransitionSelection = ticketBatchStatusTransitionService.getTicketsForBatchResolution(
                item.getTicketId(),
                organizationId,
                item.getTicketTransition());
            // This call adds to the shared accumulator directly. It runs for every item, even when
            // no outside tickets are found, so it alone can make the result non-empty and turn the
            // request into a selection response.
            ticketBatchStatusTransitionService.addTicketWithInProgressTransportationIfExists(allTicketsForTicketTransitionSelection, item.getTicketId(), item.getTicketTransition(), organizationId);

            // Example: items T1 and T2; for T1 the service returns [T1, T2, T3]. The requested ids
            // are [T1, T2], so only T3 passes the filter below. The accumulator then receives T1's
            // entry followed by T3.
            List<String> ticketIds = resolveTicketInBatchModeRequest.getItems().stream().map(ResolveTicketInBatchModeRequest.Item::getTicketId).toList();
            List<TicketDtoForTicketTransitionSelection> ticketsForTransitionSelectionThatAreNotInRequest = ticketsForPossibleTransitionSelection.stream().filter(ticketDto -> !ticketIds.contains(ticketDto.getTicket().getId())).toList();
            if (!ticketsForTransitionSelectionThatAreNotInRequest.isEmpty()) {
                // The item's own entry is taken from the same returned list with
                // findFirst().get(), so this step relies on that list containing the item's own
                // ticket.
                allTicketsForTicketTransitionSelection.add(ticketsForPossibleTransitionSelection.stream().filter(ticketDto -> ticketDto.getTicket().getId().equals(item.getTicketId()))
                                                                                                .findFirst().get());
                allTicketsForTicketTransitionSelection.addAll(ticketsForTransitionSelectionThatAreNotInRequest);
            }
        }
        return allTicketsForTicketTransitionSelection;
    }

    /**
     * Single-ticket cancel. It follows the same pattern as the stage moves, but checks batch
     * companions for the CANCEL transition. With more than one entry it returns the list for
     * selection. Otherwise it cancels this ticket with the caller's name and email.
     */
    @PostMapping(value = "/{id}/cancel", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelTicket(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/cancel", ticketId);
        landscapeAccessValidator.validateByTicketId(CANCEL_TICKET, ticketId);
        String organizationId = userSearchService.retrieveOrganizationId();
        List<TicketDtoForTicketTransitionSelection> ticketDtoForTicketTransitionSelectionList = ticketBatchStatusTransitionService.getTicketsForBatchResolution(
            ticketId,
            organizationId,
            TicketTransition.CANCEL
        );
        if (ticketDtoForTicketTransitionSelectionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForTicketTransitionSelectionList.size());
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketDtoForTicketTransitionSelectionList));
        }
        ticketStatusTransitionService.cancelTicket(
            ticketId,
            organizationId,
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        log.debug("POST /api/ticket/{}/cancel successfully finished", ticketId);
        return ResponseDto.create().message("Ticket was successfully canceled");
    }

    /**
     * Batch cancel. It uses the same completeness check and the same batch service call as
     * resolveTickets, and differs only in the landscape Operation and the success message. The
     * transition applied to each ticket is the one carried by its item, so this endpoint itself
     * does not force a cancel.
     */
    @PostMapping(value = "/cancel-tickets", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelTickets(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/cancel-tickets. Body: {}", resolveTicketInBatchModeRequest);
        List<String> ticketIds = resolveTicketInBatchModeRequest.getItems().stream().map(ResolveTicketInBatchModeRequest.Item::getTicketId).toList();

        List<TicketDtoForTicketTransitionSelection> ticketsHavingSameBatchIds = prepareRequestForBatchResolutionAddingMissingTicketsIfNeeds(resolveTicketInBatchModeRequest);
        if (!ticketsHavingSameBatchIds.isEmpty()) {
            return ResponseDto.create().data(new GetTicketsForTicketTransitionSelectionResponse(ticketsHavingSameBatchIds));
        }

        // Validated with the same CANCEL_TICKET operation as the single-ticket cancel, for every
        // ticket id in the request items.
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.CANCEL_TICKET, Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId));

        ticketBatchStatusTransitionService.resolveTicketsInTheSameBatch(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        return ResponseDto.create()
                          .message("Tickets were successfully canceled");
    }

    /**
     * Goes straight to validation and resolution, without the completeness check used by
     * resolveTickets and cancelTickets. Tickets related to the requested ones but not listed in
     * the request are neither added nor reported here.
     */
    @PostMapping(value = "/resolve-in-batch-mode", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveTicketsInBatchMode(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/resolve-in-batch-mode. Body: {}", resolveTicketInBatchModeRequest);

        landscapeAccessValidator.validateByTicketIds(RESOLVE_TICKETS_IN_BATCH_MODE, Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId));

        ticketBatchStatusTransitionService.resolveTicketsInTheSameBatch(
            resolveTicketInBatchModeRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName(),
            userSearchService.retrieveCurrentUserEmail()
        );
        return ResponseDto.create().message("Tickets were successfully resolved");
    }

    /**
     * Allowed only to ROLE_IRTAdmin and ROLE_IRTDevOpsManager, not to the operator role. The data
     * echoes the requested ids, while the message uses the count returned by the service. For
     * example, three ids sent and a returned count of 2 gives "2 ticket(s) was/were successfully
     * deleted", with all three ids in the data.
     */
    @DeleteMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTickets(@RequestBody List<String> ticketIds) {
        log.info("DELETE /api/ticket: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(DELETE_TICKET, ticketIds);
        int deletedTicketsNumber = ticketDeletionService.deleteTickets(
            ticketIds,
            userSearchService.retrieveOrganizationId()
        );
        log.debug("DELETE /api/ticket successfully finished: {} tickets were deleted", deletedTicketsNumber);
        return ResponseDto.create()
            .data(ticketIds)
            .message(String.format("%d ticket(s) was/were successfully deleted", deletedTicketsNumber));
    }

    /**
     * Builds the full ticket view in order. It checks the license flag, loads the ticket and
     * replaces the change-by names. It adds test-run statistics only when runs exist, then fills
     * in the creator's display name and the tickets of the same batch. Finally it computes the
     * caller's permissions for the ticket's main landscape. No landscape validation blocks
     * reading. The landscape result only shapes the permissions returned.
     */
    @GetMapping(path = "/{id}", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketById(@PathVariable("id") String id) {
        log.info("GET /api/ticket/{}", id);
        String organizationId = userSearchService.retrieveOrganizationId();
        boolean exportToPitIsAvailable = true;
        // A LicenseException does not fail the request. It only sets exportToPitIsAvailable to
        // false, and the flag stays true when the check returns normally.
        try {
            licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }
        Ticket ticket = ticketSearchService.getFullyInitializedTicketById(
            id,
            organizationId,
            true,
            false
        );
        // Names are replaced on the top-level tracked objects, then on the direct children of each
        // object that has any. Grandchildren are left untouched. The name map is loaded once per
        // substituteChangeByValue call, so a ticket with three tracked objects, two of them with
        // children, loads it three times.
        substituteChangeByValue(ticket.getCttProObjects(), organizationId);
        for (TrackedObject trackedObject : ticket.getCttProObjects()) {
            if (CollectionUtils.isEmpty(trackedObject.getChildObjects())) {
                continue;
            }
            substituteChangeByValue(trackedObject.getChildObjects(), organizationId);
        }
        // Statistics are fetched only when the last testing template run exists and has at least
        // one test run. The null check on the run comes first, so getTestRuns is never called on a
        // null run.
        if (ticket.getLastTestingTemplateRun() != null && CollectionUtils.isNotEmpty(ticket.getLastTestingTemplateRun().getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = runtimeStatisticsServiceFacade.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(ticket.getLastTestingTemplateRun().getTestRuns(), testRunStatistics);
        }
        // The creator is looked up by the email stored in createdBy. When no user is found, the
        // displayed name stays as the loaded ticket had it.
        User user = userSearchService.getUserWithRolesByEmail(ticket.getCreatedBy());
        if (user != null) {
            ticket.setCreatedByDisplayedName(user.getName());
        }
        List<TicketShortInfo> ticketsRelatedToTheSameBatch = ticketBatchStatusTransitionService.getTicketsRelatedToTheSameBatch(ticket, organizationId);
        ticket.setTicketsRelatedToTheSameBatch(ticketsRelatedToTheSameBatch);

        boolean workWithLandscape = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(ticket.getMainLandscapeId());

        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        // The first argument is the same three-role test used by the search endpoints. The second
        // argument is true only when the caller may work with the ticket's main landscape.
        UserPermissions userPermissions = UserPermissions.initForTickets(adminOrDevopsOperatorOrDevopsManager, workWithLandscape);

        log.debug("GET /api/ticket/{} successfully finished: {}", id, ticket);
        // The flag is sent as the string "true" or "false" in the custom property
        // exportToPitIsAvailable, not as a JSON boolean.
        return  ResponseDto.create()
                            .data(ticket)
                            .userPermissions(userPermissions)
                            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    /**
     * Replaces the ticket's test-case links with the ones in the request, after access is checked
     * for LINK_TICKET_WITH_TESTCASES. The caller's organization id scopes the linking call.
     */
    @PostMapping(path = "/{id}/change-links", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto changeLinksForTicket(
        @PathVariable("id") String id,
        @RequestBody LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest
    ) {
        log.info("POST /api/ticket/{}/change-links: {}", id, linkTicketWithTestCasesRequest);
        landscapeAccessValidator.validateByTicketId(LINK_TICKET_WITH_TESTCASES, id);

        ticketTestCasesLinkingService.linkTicketWithTestCases(
            id,
            linkTicketWithTestCasesRequest,
            userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/{}/change-links successfully finished {}", id, linkTicketWithTestCasesRequest);
        return ResponseDto.create()
            .message("Links were successfully changed");
    }

    /**
     * Attaches the requested tracked objects, passing the optional previous ticket id from the
     * body. The four boolean flags are fixed to true by this endpoint. The
     * AttachTrackedObjectsResult from the service is returned as data, not as a message.
     */
    @PostMapping(path = "/attach-tracked-objects", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachTrackedObjects(
        @RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest
    ) {
        log.info("POST /api/ticket/attach-tracked-objects. Request body: {}", attachTrackedObjectsToTicketRequest);
        landscapeAccessValidator.validateByTicketId(ATTACH_TRACKED_OBJECTS_TO_TICKET, attachTrackedObjectsToTicketRequest.getTicketId());

        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketTrackedObjectsLinkingService.attachTrackedObjects(
            attachTrackedObjectsToTicketRequest.getTicketId(),
            attachTrackedObjectsToTicketRequest.getTrackedObjectIds(),
            attachTrackedObjectsToTicketRequest.getPreviousTicketId(),
            true,
            true,
            userSearchService.retrieveOrganizationId(),
            true
        );

        log.debug("POST /api/ticket/attach-tracked-objects successfully finished");
        return ResponseDto.create()
            .data(attachTrackedObjectsResult);
    }

    /**
     * Uses the same body type and the same ATTACH_TRACKED_OBJECTS_TO_TICKET check as
     * attachTrackedObjects. The work goes to ticketUpdateService instead, which also receives the
     * transport id and the target landscape id from the body. The remaining flags are fixed to
     * true.
     */
    @PostMapping(path = "/reuse-existing-ticket-as-next-ticket-for-transport", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto reuseExistingTicketAsNextTicketForTransport(
        @RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest
    ) {
        log.info("POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport. Request body: {}", attachTrackedObjectsToTicketRequest);
        landscapeAccessValidator.validateByTicketId(ATTACH_TRACKED_OBJECTS_TO_TICKET, attachTrackedObjectsToTicketRequest.getTicketId());

        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketUpdateService.reuseExistingTicketAsNextTicketForTransport(
            attachTrackedObjectsToTicketRequest.getTicketId(),
            attachTrackedObjectsToTicketRequest.getTrackedObjectIds(),
            attachTrackedObjectsToTicketRequest.getPreviousTicketId(),
            attachTrackedObjectsToTicketRequest.getTransportId(),
            attachTrackedObjectsToTicketRequest.getTargetLandscapeId(),
            true,
            true,
            userSearchService.retrieveOrganizationId(),
            true
        );

        log.debug("POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport");
        return ResponseDto.create()
            .data(attachTrackedObjectsResult);
    }

    /**
     * The ticket id comes from the path and the tracked object ids from the body. Every option on
     * the builder is set to true, and the trailing true argument is also fixed. Callers cannot
     * switch off ticket-status or object-license validation through this endpoint.
     */
    @PostMapping(path = "/{id}/attach-last-versions", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachLastVersionsOfTrackedObjects(
        @PathVariable("id") String id,
        @RequestBody List<String> trackedObjectIds
    ) {
        log.info("POST /api/ticket/{}/attach-last-versions: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET, id);

        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(userSearchService.retrieveOrganizationId())
                .ticketId(id)
                .trackedObjectIds(trackedObjectIds)
                .validateTicketStatus(true)
                .validateObjectLicense(true)
                .useLatestVersions(true)
                .useLatestVersionsForIntegrationAdvisoryObjects(true)
                .addAllRelatedTpmTrackedObjectsIfRequired(true)
                .build(),
            true
        );

        log.debug("POST /api/ticket/{}/attach-last-versions successfully finished: {}", id, trackedObjectIds);
        return ResponseDto.create()
            .data(attachTrackedObjectsResult);
    }

    /**
     * Attaches the objects related to the selected tracked objects. The only caller-controlled
     * option is whether to resolve only directly linked objects for configuration scenarios. That
     * option is passed through from the body unchanged.
     */
    @PostMapping(path = "/{id}/attach-depended-objects", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAllDependentObjects(
        @PathVariable("id") String id,
        @RequestBody AttachDependentObjectsRequest attachDependentObjectsRequest
    ) {
        log.info("POST /api/ticket/{}/attach-depended-objects. Request body: {}", id, attachDependentObjectsRequest);
        landscapeAccessValidator.validateByTicketId(ATTACH_DEPENDENT_OBJECTS_TO_TICKET, id);

        AttachTrackedObjectsResult attachTrackedObjectsResult = ticketTrackedObjectsLinkingService.attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
            id,
            attachDependentObjectsRequest.getTrackedObjectIds(),
            attachDependentObjectsRequest.isResolveOnlyDirectlyLinkedObjectsForConfigurationScenario(),
            userSearchService.retrieveOrganizationId(),
            true
        );

        log.debug("POST /api/ticket/{}/attach-depended-objects successfully finished: {}", id, attachDependentObjectsRequest.getTrackedObjectIds());
        return ResponseDto.create()
            .data(attachTrackedObjectsResult);
    }

    /**
     * Read-only lookup of candidate test cases, but still limited to the three DevOps roles and
     * checked for LOOKUP_TESTCASES_FOR_TICKET. The response object from the service is returned as
     * data.
     */
    @GetMapping(path = "/{id}/lookup-test-cases", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto lookupTestCases(@PathVariable("id") String id) {
        log.info("POST /api/ticket/{}/lookup-test-cases", id);
        landscapeAccessValidator.validateByTicketId(LOOKUP_TESTCASES_FOR_TICKET, id);
        LookupTestCasesForTicketResponse lookupTestCasesForTicketResponse = ticketTestCasesSearchService.lookupTestCases(
            id,
            userSearchService.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/{}/lookup-test-cases successfully finished", id);
        return ResponseDto.create()
            .data(lookupTestCasesForTicketResponse);
    }

    /**
     * Detaching and deleting links are separate operations with separate landscape checks. Detach
     * calls detachTrackedObjects with a trailing false. The link-deletion endpoint below calls a
     * different service method, which has no such flag.
     */
    @DeleteMapping(path = "/{id}/detach-tracked-objects", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachTrackedObjects(
        @PathVariable("id") String id,
        @RequestBody List<String> trackedObjectIds
    ) {
        log.info("DELETE /api/ticket/{}/detach-tracked-objects/: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(DETACH_TRACKED_OBJECTS_FROM_TICKET, id);

        ticketTrackedObjectsLinkingService.detachTrackedObjects(
            id,
            trackedObjectIds,
            userSearchService.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create()
            .message("Tracked Object(s) was/were successfully detached from the Ticket");
    }

    /**
     * Removes the ticket's links to the listed tracked objects through
     * deleteLinksToTrackedObjects, after its own DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET
     * check.
     */
    @DeleteMapping(path = "/{id}/delete-links-on-tracked-objects", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteLinksOnTrackedObjects(
        @PathVariable("id") String id,
        @RequestBody List<String> trackedObjectIds
    ) {
        log.info("DELETE /api/ticket/{}/delete-links-on-tracked-objects/: {}", id, trackedObjectIds);
        landscapeAccessValidator.validateByTicketId(DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET, id);

        ticketTrackedObjectsLinkingService.deleteLinksToTrackedObjects(
            id,
            trackedObjectIds,
            userSearchService.retrieveOrganizationId()
        );
        return ResponseDto.create()
                .message("Tracked Object(s) links was/were deleted from the Ticket");
    }

    /**
     * Lists the stored reports of a ticket. Note the argument order: getTicketReports takes the
     * organization id first and the ticket id second.
     */
    @GetMapping(value = "/{ticketId}/reports", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketReports(@PathVariable("ticketId") String ticketId) {
        log.debug("GET /api/ticket/{}/reports", ticketId);
        String organizationId = userSearchService.retrieveOrganizationId();
        return ResponseDto.create()
                          .data(ticketReportService.getTicketReports(
                              organizationId,
                              ticketId)
                          );
    }

    /**
     * Lists tickets that could be reused as the next ticket for a transport, based on landscape,
     * current ticket and current transport from the path. Batch mode is always false on this
     * endpoint.
     */
    @GetMapping(value = "/landscapes/{landscapeId}/tickets/{currentTicketId}/transports/{currentTransportId}/available-next-tickets-for-reuse", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAvailableTicketsForReuse(@PathVariable("landscapeId") String landscapeId,
                                                   @PathVariable("currentTicketId") String currentTicketId,
                                                   @PathVariable("currentTransportId") String currentTransportId) {
        log.debug("GET /api/ticket/landscapes/{landscapeId}/available-next-tickets-for-reuse {}", landscapeId);
        boolean batchMode = false;
        return ResponseDto.create()
                          .data(transportHistoryEdgeService.getAvailableTicketsForNextTicketReuse(landscapeId, currentTicketId, currentTransportId, batchMode));
    }

    /**
     * Sends a message with a null body and the organizationId and ticketId headers to the
     * report-preparing route. The route's consumer does the work. The response carries only a
     * message, no report id, and the stored reports can later be listed through getTicketReports.
     */
    @PostMapping(value = "/{ticketId}/build-report", produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildTicketReport(@PathVariable("ticketId") String ticketId) {
        log.debug("POST /api/ticket/{}/build-report", ticketId);
        landscapeAccessValidator.validateByTicketId(BUILD_TICKET_REPORT, ticketId);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("organizationId", userSearchService.retrieveOrganizationId());
        headers.put("ticketId", ticketId);
        producerTemplate.sendBodyAndHeaders(TICKET_REPORT_PREPARING_ROUTE.sourceChannel, null, headers);
        return ResponseDto.create().message("Ticket report building was successfully started");
    }

    /**
     * Streams a stored report as an .xlsx attachment. A missing report, or one belonging to
     * another organization, ends in an ApplicationException naming the id.
     */
    @GetMapping(value = "/report/{reportId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTicketReport(@PathVariable("reportId") String reportId, HttpServletResponse httpServletResponse) throws Exception {
        BlobStoreEntry report = blobStoreEntryMapper.getByIdAndOrganizationId(
            reportId,
            userSearchService.retrieveOrganizationId()
        );
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find ticket report id %s", reportId));
        }
        // decompress() is called before getPayload(), so the returned bytes are those left by
        // decompression. The file name comes from the report's additional data. A name of
        // "report1", for example, gives Content-Disposition: attachment; filename="report1.xlsx".
        report.decompress();
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s.xlsx\"", report.getDeserializedAdditionalData().getName());
        httpServletResponse.setHeader(headerKey, headerValue);
        return report.getPayload();
    }

    /**
     * Deletes a report after checking access to the ticket the report belongs to. Allowed only to
     * ROLE_IRTAdmin and ROLE_IRTDevOpsManager.
     */
    @DeleteMapping(value = "/report/{reportId}/delete", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTicketReport(@PathVariable("reportId") String reportId) {
        log.debug("DELETE api/ticket/report/{}/delete", reportId);
        BlobStoreEntry ticketReport = ticketReportService.getTicketReportById(
            reportId,
            userSearchService.retrieveOrganizationId()
        );
        // The report must be loaded first, because the ticket id needed for the landscape check is
        // stored only in its additional data. The delete then uses the report id alone.
        landscapeAccessValidator.validateByTicketId(DELETE_TICKET_REPORT, ticketReport.getDeserializedAdditionalData().getTicketId());
        ticketReportService.deleteTicketReport(reportId);
        return ResponseDto.create().message("Ticket report was successfully deleted!");
    }

    /**
     * Moves all listed tickets to development in one service call, with the caller's name. Unlike
     * moveTicketToPrevStage, there is no batch-companion check before the move.
     */
    @PostMapping(path = "/move-to-development", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto moveTicketsToDevelopment(
        @RequestBody List<String> ticketIds
    ) {
        log.debug("POST /api/ticket/move-to-development. Request body: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.MOVE_TICKETS_TO_DEVELOPMENT, ticketIds);

        ticketStatusTransitionService.moveTicketsToDevelopment(ticketIds, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("Chosen tickets were moved to development stage");
    }

    /**
     * Moves the chosen tickets into the in-transport stage and then starts transport creation.
     * Both steps use one user snapshot. The returned request id is the key for polling
     * getStartTransportsResult.
     */
    @PostMapping(path = "/start-transports-for-tickets", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto startTransportsForTickets(
        @RequestBody StartTransportsForTicketsRequest startTransportsForTicketsRequest
    ) {
        log.debug("POST /api/ticket/start-transports-for-tickets. Request body: {}", startTransportsForTicketsRequest);
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.START_TRANSPORTS_FOR_TICKETS, startTransportsForTicketsRequest.getTicketIds());

        // The user is read once, and the organization, name and email are all taken from that
        // AuthorizedUser. The email passed on is the user's technical id.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String organizationId = currentUser.getOrganizationId();
        String currentUserName = currentUser.getName();
        String currentUserEmail = currentUser.getTechnicalId();

        // The order matters. The status transition produces the CreateTransportRequest list that
        // createTransports consumes, so transports are created only for what this step returns.
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.moveTicketToInTransportStage(
            startTransportsForTicketsRequest,
            organizationId,
            currentUserName
        );
        String startTransportsRequestId = createTransportsProcessApi.createTransports(
            createTransportRequests,
            organizationId,
            currentUserName,
            currentUserEmail
        );
        return ResponseDto.create()
            .message("Chosen tickets were started")
            .data(startTransportsRequestId);
    }

    @GetMapping(path = "/start-transport-for-tickets/result/{requestId}", produces = "application/json")
    public ResponseDto getStartTransportsResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/start-transport-for-tickets/result/{}", requestId);
        return ResponseDto.create()
            .data(
                createTransportsProcessApi.getProcessResult(
                    requestId,
                    userSearchService.retrieveOrganizationId()
                )
            );
    }

    /**
     * Finishes transports for all listed tickets in one service call, after the
     * FINISH_TRANSPORTS_FOR_TICKETS check on every id.
     */
    @PostMapping(path = "/finish-transports-for-tickets", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto finishTransportsForTickets(
        @RequestBody List<String> ticketIds
    ) {
        log.debug("POST /api/ticket/finish-transports-for-tickets. Request body: {}", ticketIds);
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.FINISH_TRANSPORTS_FOR_TICKETS, ticketIds);

        ticketStatusTransitionService.finishTransportsForTickets(ticketIds, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("Chosen tickets were finished");
    }

    /**
     * Creates development tickets for the caller's organization. The user's technical id is passed
     * as the creator. No landscape check runs in this handler, and a LicenseException from the
     * service propagates.
     */
    @PostMapping(path = "/create-development-tickets", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createDevelopmentTickets(
        @RequestBody CreateDevelopmentTicketsRequest createDevelopmentTicketsRequest
    ) throws LicenseException {
        log.debug("POST /api/ticket/create-development-tickets. Request body: {}", createDevelopmentTicketsRequest);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        ticketCreationService.createDevelopmentTickets(
            createDevelopmentTicketsRequest,
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId()
        );
        return ResponseDto.create()
            .message("Development tickets were successfully created");
    }

    /**
     * The only endpoint here that also admits ROLE_IRTDevOpsConfigurator. Access is validated on
     * the migration ticket ids from the body. The message reports the count returned by the
     * migration service, for example "3 Transport Configurations were migrated".
     */
    @PostMapping(path = "/migrate-transport-configurations", consumes = "application/json", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto migrateTransportConfigurations(
        @RequestBody MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest
    ) {
        log.debug("POST /api/ticket/migrate-transport-configurations. Request body: {}", migrateTransportConfigurationsRequest);
        landscapeAccessValidator.validateByTicketIds(LandscapeAccessValidator.Operation.MIGRATE_TRANSPORT_CONFIGURATIONS, migrateTransportConfigurationsRequest.getMigrationTicketIds());

        int numberOfMigratedTransportConfigurations = transportConfigurationMigrationService.migrateTransportConfigurations(
            migrateTransportConfigurationsRequest,
            userSearchService.retrieveOrganizationId(),
            userSearchService.retrieveCurrentUserName()
        );

        return ResponseDto.create()
            .message(String.format("%d Transport Configurations were migrated", numberOfMigratedTransportConfigurations));
    }

    /**
     * Replaces each object's changeBy with the value found for it in the organization's user-name
     * map. Objects whose changeBy has no entry, or maps to null, keep their value. The map is
     * loaded on every call, and only the given list is changed, not the children of its objects.
     * For example, a changeBy of "U1" with the map entry U1→"Jane" becomes "Jane".
     */
    private void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        Map<String, String> sapUserNameToIrtUserName = userDao.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject : trackedObjects) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }
}
