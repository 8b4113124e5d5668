/*
 * Creates tickets for an organization from three request shapes, and creates DEVELOPMENT tickets
 * from existing MIGRATION tickets. Each public entry point turns its input into a
 * CreateTicketRequest and passes it to the private createTicket. That method fills a new Ticket,
 * gathers alerts and tracked objects, checks transport-denying rules and, optionally, licenses,
 * then stores the ticket through insertTicket. insertTicket assigns the technical ID (prefix plus
 * highest number plus one) under a per-organization Hazelcast lock that is held until the
 * transaction ends. After storage the ticket is linked to alerts, tracked objects and test cases,
 * events are published, and a transport history graph may be updated.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.AlertTestCaseCreationServiceFacade;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.AlertSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.testing.api.testsuite.TestSuiteServiceApi;
import com.garravan.irt.testing.api.testsuite.dto.CreateOrUpdateTestSuiteRequest;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose public methods are transactional; the private steps run inside the caller's
 * transaction, and the lock in insertTicket depends on that transaction completing.
 */
@Slf4j
@Service
public class TicketCreationService {

    private final AgentDao agentDao;
    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TestCaseDao testCaseDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketSearchService ticketSearchService;
    private final TicketValidationService ticketValidationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator;
    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final TransportHistoryEdgeService transportHistoryEdgeService;
    private final AlertSearchService alertSearchService;
    private final TrackedObjectDao trackedObjectDao;
    private final AlertTestCaseCreationServiceFacade alertTestCaseCreationServiceFacade;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    private final TestSuiteServiceApi testSuiteServiceApi;
    private final ApplicationEventPublisher applicationEventPublisher;
    /**
     * Supplies the cluster-wide operationLocks map that serializes ticket numbering across nodes.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Default technical-ID prefix from the irt.config.ticket-id-prefix property;
     * resolvePrefixForTicket replaces it with a landscape's own non-blank ticket prefix.
     */
    private final String ticketIdPrefix;

    public TicketCreationService(
        AgentDao agentDao,
        TicketDao ticketDao,
        TransportDao transportDao,
        TestCaseDao testCaseDao,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        LandscapeSearchService landscapeSearchService,
        TicketSearchService ticketSearchService,
        TicketValidationService ticketValidationService,
        TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
        TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
        TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator,
        TicketTestCasesLinkingService ticketTestCasesLinkingService,
        TransportModelInitializationService transportModelInitializationService,
        LandscapeAccessValidator landscapeAccessValidator,
        DenyingRulesFilteringService denyingRulesFilteringService,
        TransportHistoryEdgeService transportHistoryEdgeService,
        AlertSearchService alertSearchService,
        TrackedObjectDao trackedObjectDao,
        AlertTestCaseCreationServiceFacade alertTestCaseCreationServiceFacade,
        OrganizationProgressNotifierFacade organizationProgressNotifier,
        TestSuiteServiceApi testSuiteServiceApi,
        ApplicationEventPublisher applicationEventPublisher,
        HazelcastInstance hazelcastInstance,
        @Value("${irt.config.ticket-id-prefix}") String ticketIdPrefix
    ) {
        this.agentDao = agentDao;
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.testCaseDao = testCaseDao;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.landscapeSearchService = landscapeSearchService;
        this.ticketSearchService = ticketSearchService;
        this.ticketValidationService = ticketValidationService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.ticketTrackedObjectsLicenseValidator = ticketTrackedObjectsLicenseValidator;
        this.ticketTestCasesLinkingService = ticketTestCasesLinkingService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.denyingRulesFilteringService = denyingRulesFilteringService;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
        this.alertSearchService = alertSearchService;
        this.trackedObjectDao = trackedObjectDao;
        this.alertTestCaseCreationServiceFacade = alertTestCaseCreationServiceFacade;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.testSuiteServiceApi = testSuiteServiceApi;
        this.applicationEventPublisher = applicationEventPublisher;
        this.hazelcastInstance = hazelcastInstance;
        this.ticketIdPrefix = ticketIdPrefix;
    }

    /**
     * Public API version-1 entry point: the mapper converts the request, and false is passed, so
     * tracked-object licenses are not validated on this path.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestV1 createTicketRequestV1, String creatorEmail, String organizationId) {
        log.debug("#createTicket: createTicketRequestV1={}, creatorEmail={}, organizationId={}", createTicketRequestV1, creatorEmail, organizationId);

        return createTicket(TicketStructMapperV1.INSTANCE.createTicketRequestV1ToCreateTicketRequest(createTicketRequestV1), creatorEmail, organizationId, false);
    }

    /**
     * Resolves names to IDs: the landscape by name, then its source agent by system ID, then that
     * agent's tracked objects by name. The result is a DEVELOPMENT ticket that targets the named
     * landscape, created without license validation.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequestByNamesV1 createTicketRequestByNamesV1, String creatorEmail, String organizationId) {
        log.debug("#createTicket: createTicketRequestByNamesV1={}, creatorEmail={}, organizationId={}", createTicketRequestByNamesV1, creatorEmail, organizationId);
        boolean batchMode = true;
        Landscape landscape = landscapeSearchService.getLandscapeByNameAndOrganizationId(createTicketRequestByNamesV1.getLandscapeName(), organizationId, batchMode);

        Agent sourceAgent = agentDao.getBySystemIdAndOrganizationId(landscape.getSourceAgentSystemId(), organizationId, batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectNames(createTicketRequestByNamesV1.getTrackedObjectNames());
        trackedObjectSearchCriteria.setAgentId(sourceAgent.getId());
        // Only the latest, non-deleted tracked objects of the source agent are matched against the
        // requested names.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        List<TrackedObject> sourceTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setCttProObjectIds(Utils.getValuesList(sourceTrackedObjects, AbstractEntity::getId));
        createTicketRequest.setName(createTicketRequestByNamesV1.getName());
        createTicketRequest.setExternalTicketId(createTicketRequestByNamesV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestByNamesV1.getExternalTicketLink());
        createTicketRequest.setAssigneeEmail(createTicketRequestByNamesV1.getAssigneeEmail());
        createTicketRequest.setDescriptionLog(createTicketRequestByNamesV1.getDescription());
        createTicketRequest.setReleaseId(createTicketRequestByNamesV1.getReleaseId());
        // The type is fixed to DEVELOPMENT, so the private createTicket sets the status to
        // IN_DEVELOPMENT.
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(landscape.getId());

        return createTicket(createTicketRequest, creatorEmail, organizationId, false);
    }

    /**
     * Internal entry point and the only overload that passes true, so tracked-object licenses are
     * checked before insertion and again when objects are attached.
     */
    @Transactional
    public Ticket createTicket(CreateTicketRequest createTicketRequest, String creatorEmail, String organizationId) throws LicenseException {
        return createTicket(createTicketRequest, creatorEmail, organizationId, true);
    }

    /**
     * Builds one DEVELOPMENT ticket for each listed MIGRATION ticket, taking over its target
     * landscape, its assignee, the tracked objects of the target landscape's source agent, and its
     * test cases.
     */
    @Transactional
    public void createDevelopmentTickets(CreateDevelopmentTicketsRequest createDevelopmentTicketsRequest, String organizationId, String currentUserEmail) {
        log.debug(
            "#createDevelopmentTickets: createDevelopmentTicketsRequest={}, organizationId={}, currentUserEmail={}",
            createDevelopmentTicketsRequest, organizationId, currentUserEmail
        );
        boolean batchMode = true;
        // Target landscapes of all listed tickets are collected and access-checked in one call
        // before the loop, so a denied landscape stops the request before any ticket is created.
        Set<String> targetLandscapeIds = getTargetLandscapeIdsForMigrationTickets(
            createDevelopmentTicketsRequest.getMigrationTicketIds(),
            organizationId,
            batchMode
        );
        landscapeAccessValidator.validateByLandscapeIds(
            LandscapeAccessValidator.Operation.CREATE_TICKET,
            new ArrayList<>(targetLandscapeIds),
            batchMode
        );

        // Each migration ticket is loaded fully and must be of type MIGRATION; any other type
        // aborts with its technical ID and type in the message.
        for (String migrationTicketId : createDevelopmentTicketsRequest.getMigrationTicketIds()) {
            Ticket migrationTicket = ticketSearchService.getFullyInitializedTicketById(migrationTicketId, organizationId, false, batchMode);
            if (!TicketType.MIGRATION.equals(migrationTicket.getTicketType())) {
                throw new ApplicationException(String.format(
                    "It's possible to create development tickets only from MIGRATION tickets, but Ticket %s is %s",
                    migrationTicket.getTechnicalTicketId(), migrationTicket.getTicketType()));
            }

            Release release = migrationTicket.getRelease();
            // A migration ticket without a release passes this check. One with a release must have
            // that release in DRAFT status; any other status throws.
            if (release != null && !ReleaseStatus.DRAFT.equals(release.getStatus())) {
                throw new ApplicationException(String.format(
                    "Ticket %s has a link to Release %s which is in %s status. But this operation is available only for DRAFT releases",
                    migrationTicket.getTechnicalTicketId(), release.getTitle(), release.getStatus())
                );
            }

            Landscape targetLandscape = migrationTicket.getTargetLandscape();
            // The first landscape item is treated as the source of the target landscape, and its
            // agent decides which tracked objects carry over.
            LandscapeItem sourceLandscapeItemOfTargetLandscape = targetLandscape.getLandscapeItems().get(0);

            // keep only objects that belong to the source agent of the target landscape
            List<TrackedObject> trackedObjects = migrationTicket.getCttProObjects();
            // Removes elements in place from the list that getCttProObjects returned. For example,
            // objects from agents A and B, with the first item on agent A, leave only A's objects.
            CollectionUtils.filter(
                trackedObjects,
                trackedObject -> trackedObject.getAgentId().equals(sourceLandscapeItemOfTargetLandscape.getAgentId())
            );

            CreateTicketRequest createTicketRequest = new CreateTicketRequest();
            createTicketRequest.setCttProObjectIds(Utils.getValuesList(trackedObjects, AbstractEntity::getId));
            createTicketRequest.setName(String.format("Development Ticket created from %s", migrationTicket.getTechnicalTicketId()));
            createTicketRequest.setAssigneeEmail(migrationTicket.getAssigneeEmail());
            createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
            createTicketRequest.setTargetLandscapeId(targetLandscape.getId());
            // The release comes from the request, not from the migration ticket's own release.
            createTicketRequest.setReleaseId(createDevelopmentTicketsRequest.getReleaseId());
            createTicketRequest.setCttProObjectIds(Utils.getValuesList(trackedObjects, AbstractEntity::getId));
            // Goes through the public overload, so license validation applies to the carried-over
            // objects.
            Ticket developmentTicket = createTicket(createTicketRequest, currentUserEmail, organizationId);

            // Test cases are shared, not copied: each test case of the migration ticket's testing
            // template gets an extra link to the new ticket's testing template, which insertTicket
            // created.
            List<String> migrationTicketTestCaseIds = testCaseDao.selectTestCaseIdsByTestingTemplateId(migrationTicket.getTestingTemplateId());
            for (String migrationTicketTestCaseId : migrationTicketTestCaseIds) {
                testCaseDao.addLinkToTestingTemplate(migrationTicketTestCaseId, developmentTicket.getTestingTemplateId());
            }
        }
    }

    /**
     * Shared creation path: build and validate the ticket, store it under the numbering lock, then
     * attach everything that needs its generated ID. validateTrackedObjectsLicense controls both
     * the pre-insert license check and the flag passed when objects are attached.
     */
    private Ticket createTicket(CreateTicketRequest createTicketRequest, String creatorEmail, String organizationId, boolean validateTrackedObjectsLicense)
        throws LicenseException {
        log.debug(
            "#createTicket: createTicketRequest={}, creatorEmail={}, organizationId={}, validateTrackedObjectsLicense={}",
            createTicketRequest, creatorEmail, organizationId, validateTrackedObjectsLicense
        );
        boolean batchMode = true;
        // The organization ID scopes every lookup, the lock key and the ticket number, so a blank
        // value is rejected before anything is read.
        Assert.isTrue(StringUtils.isNotBlank(organizationId), "Organization id parameter must be not blank!");

        // The external link is checked before any lookup, so a malformed URI fails without further
        // work.
        ticketValidationService.validateExternalTicketLinkOrThrowException(createTicketRequest.getExternalTicketLink(),
            "Cannot create ticket. External ticket link must be a valid URI");

        Ticket newTicket = new Ticket();
        newTicket.setOrganizationId(organizationId);
        newTicket.setCreationDate(new Date());
        newTicket.setCreatedBy(creatorEmail);

        // Copies the request's plain fields, including the ticket type that the switch below
        // reads.
        initTicketValues(createTicketRequest, newTicket);

        // DEVELOPMENT starts as IN_DEVELOPMENT and MIGRATION as PREPARED; other types get no
        // status here. A null type throws NullPointerException, because switching on a null enum
        // does.
        switch (newTicket.getTicketType()) {
            case DEVELOPMENT:
                newTicket.setStatus(TicketStatus.IN_DEVELOPMENT);
                break;
            case MIGRATION:
                newTicket.setStatus(TicketStatus.PREPARED);
                break;
            default:
                break;
        }

        List<String> alertIds = new ArrayList<>();
        List<Alert> alerts = new ArrayList<>();
        // Alerts are loaded with attachments only when an ID list is given. alertIds holds the IDs
        // of the alerts actually found, so only found alerts are linked and used for automatic
        // test cases.
        if (createTicketRequest.getAlertIds() != null) {
            AlertSearchCriteria alertSearchCriteria = new AlertSearchCriteria(organizationId);
            alertSearchCriteria.setAlertIds(createTicketRequest.getAlertIds());
            alertSearchCriteria.setInitAttachments(true);
            alerts = alertSearchService.searchAlerts(alertSearchCriteria, batchMode);
            alertIds = Utils.getValuesList(alerts, AbstractEntity::getId);
        }

        List<TrackedObject> trackedObjects = new ArrayList<>();
        // Explicit tracked-object IDs take precedence. previousTicketId is used only when the ID
        // list is null or empty, and then the previous ticket's attached target non-IRT objects
        // are reused.
        if (CollectionUtils.isNotEmpty(createTicketRequest.getCttProObjectIds())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTicketRequest.getCttProObjectIds());
            trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        } else if (StringUtils.isNotEmpty(createTicketRequest.getPreviousTicketId())) {
            trackedObjects = ticketTrackedObjectsSearchService.findAttachedTargetNonIrtTrackedObjectsByTicketId(
                createTicketRequest.getPreviousTicketId(), organizationId, batchMode);
        }

        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            // Tags are initialized before the denying rules run, on the same object instances that
            // are later filtered and validated.
            trackedObjectModelInitializationService.initTags(
                trackedObjects, newTicket.getOrganizationId(), batchMode
            );
            // Any object that the denying rules reject for the main landscape aborts creation. The
            // message gives the count and names, for example "2 objects in request ... denied: [A,
            // B]".
            List<TrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                trackedObjects, null, newTicket.getMainLandscapeId(), newTicket.getOrganizationId(), batchMode
            );

            if (!filteredObjectsDeniedForTransport.isEmpty()) {
                throw new ApplicationException(String.format(
                    "%s objects in request can't be added to the ticket because their currentTransport is denied: %s",
                    filteredObjectsDeniedForTransport.size(), Utils.getValuesList(filteredObjectsDeniedForTransport, TrackedObject::getName)
                ));
            }

            if (validateTrackedObjectsLicense) {
                ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(
                    trackedObjects, newTicket.getTicketType(),
                    newTicket.getMainLandscapeId(), newTicket.getOrganizationId(),
                    batchMode
                );
            }
        }

        // Validation of the assembled ticket runs before insertion, so a rejected ticket leaves no
        // stored ticket and no testing template, and never takes the lock.
        ticketValidationService.validateTicketBeforeCreationOrUpdate(newTicket, true, organizationId, batchMode);

        // Additional data is serialized before the insert so that it is written with the ticket.
        newTicket.serializeAdditionalData();
        insertTicket(newTicket);

        // Alert links and object attachments need the ID produced by the insert, so they come
        // after it.
        if (CollectionUtils.isNotEmpty(alertIds)) {
            for (String alertId : alertIds) {
                ticketDao.addLinkBetweenTicketAndAlert(newTicket.getId(), alertId, batchMode);
            }
        }
        if (CollectionUtils.isNotEmpty(trackedObjects)) {
            List<String> trackedObjectIds = Utils.getValuesList(trackedObjects, AbstractEntity::getId);
            ticketTrackedObjectsLinkingService.attachTrackedObjects(
                newTicket, trackedObjectIds, validateTrackedObjectsLicense, organizationId, batchMode
            );
        }
        // One batch of test cases is created for each found alert and linked to the ticket in a
        // separate call; with no alerts, nothing is created even when the flag is set.
        if (createTicketRequest.isCreateTestCaseAutomatically()) {
            for (Alert alert : alerts) {
                List<TestCase> testCases = alertTestCaseCreationServiceFacade.createFromAlert(alert, newTicket, organizationId);
                LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest = new LinkTicketWithTestCasesRequest();
                linkTicketWithTestCasesRequest.setSelectedTestCaseIdsForAdding(Utils.getValuesList(testCases, AbstractEntity::getId));
                ticketTestCasesLinkingService.linkTicketWithTestCases(
                    newTicket.getId(), linkTicketWithTestCasesRequest, organizationId
                );
            }
        }
        // Objects from an old ticket are attached in addition to any objects attached above.
        if (createTicketRequest.getOldTicketId() != null) {
            ticketTrackedObjectsLinkingService.attachTrackedObjectsFromOldTicket(
                createTicketRequest.getOldTicketId(), newTicket, validateTrackedObjectsLicense, organizationId, batchMode);
        }

        // The webhook event is published only after the ticket and its links are written, and it
        // carries the main landscape and the new ticket ID.
        WebhookTicketEvent webhookEvent = new WebhookTicketEvent(WebhookEventType.TICKET_CREATED, organizationId, creatorEmail, newTicket.getMainLandscapeId(),
            newTicket.getId());
        applicationEventPublisher.publishEvent(webhookEvent);

        organizationProgressNotifier.publishTicketCreatedOrganizationProgressEvent(newTicket, batchMode);

        String currentTransportId = createTicketRequest.getTransportId();
        // Without a transport ID the ticket is complete; otherwise the transport is loaded with
        // its tickets and the history graph records the new ticket.
        if (StringUtils.isEmpty(currentTransportId)) {
            return newTicket;
        }

        Transport currentTransport = transportDao.getByIdAndOrganizationId(currentTransportId, organizationId);
        transportModelInitializationService.initTickets(currentTransport);
        transportHistoryEdgeService.updateGraphDuringNextTicketCreation(newTicket.getId(), createTicketRequest, currentTransport, organizationId, batchMode);

        return newTicket;
    }

    /**
     * Returning a Set collapses duplicates: three migration tickets on two landscapes yield two
     * IDs to access-check.
     */
    private Set<String> getTargetLandscapeIdsForMigrationTickets(List<String> migrationTicketIds, String organizationId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(migrationTicketIds);
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        return Utils.getValuesSet(tickets, Ticket::getTargetLandscapeId);
    }

    /**
     * Status, technical ID, testing template and creation metadata are not set here; the caller
     * and insertTicket set them.
     */
    private void initTicketValues(CreateTicketRequest createTicketRequest, Ticket newTicket) {
        newTicket.setName(createTicketRequest.getName());
        newTicket.setTicketType(createTicketRequest.getTicketType());
        newTicket.setDescriptionLog(createTicketRequest.getDescriptionLog());
        newTicket.setReleaseId(createTicketRequest.getReleaseId());
        newTicket.setAssigneeEmail(createTicketRequest.getAssigneeEmail());
        newTicket.setSourceLandscapeId(createTicketRequest.getSourceLandscapeId());
        newTicket.setTargetLandscapeId(createTicketRequest.getTargetLandscapeId());
        newTicket.setMigrationLandscapeId(createTicketRequest.getMigrationLandscapeId());
        newTicket.setExternalTicketId(createTicketRequest.getExternalTicketId());
        newTicket.setExternalTicketLink(createTicketRequest.getExternalTicketLink());
    }

    /**
     * Reads the highest ticket number, computes the next ID, creates the testing template and
     * inserts the ticket as one critical section per organization.
     */
    private void insertTicket(Ticket ticket) {
        boolean batchMode = true;
        IMap<String, Object> operationLocks = hazelcastInstance.getMap("operationLocks");
        // the ticket number is calculated and inserted under a per-organization cluster-wide lock
        final String keyToLock = String.format("maxTicketNumber-%s", ticket.getOrganizationId());
        // The lock is awaited for up to five minutes; failing to acquire it or being interrupted
        // raises an error with the matching message for the organization.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            operationLocks,
            keyToLock,
            (elem, synchronizedMap) -> {
                // The lock is held again until the surrounding transaction completes, so the
                // inserted number is committed before another caller reads the maximum.
                HazelcastUtils.keepLockedUntilTransactionCompletes(operationLocks, keyToLock);
                // The ID is computed inside the lock, so two concurrent creations cannot both read
                // the same maximum and produce the same number.
                ticket.setTechnicalTicketId(calculateTicketTechnicalId(ticket.getMainLandscape(), batchMode));
                CreateOrUpdateTestSuiteRequest createOrUpdateTestSuiteRequest = new CreateOrUpdateTestSuiteRequest();
                createOrUpdateTestSuiteRequest.setTitle(
                    String.format("Test cases for ticket %s", ticket.getTechnicalTicketId())
                );
                // The testing template is created inside the lock so its title can carry the final
                // technical ID, and its ID must be on the ticket before the insert.
                TestingTemplate testingTemplate = testSuiteServiceApi.createTestingTemplate(
                    createOrUpdateTestSuiteRequest,
                    ticket.getOrganizationId(),
                    ticket.getCreatedBy()
                );
                ticket.setTestingTemplateId(testingTemplate.getId());
                ticketDao.insert(ticket, batchMode);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock while getting max ticket number for organization %s", ticket.getOrganizationId()),
            String.format("Interrupted exception occurred while getting max ticket number for organization %s", ticket.getOrganizationId())
        );
    }

    /**
     * Asks the DAO for the highest number among the organization's tickets that use this prefix,
     * passing the 1-based position just past the prefix (3 for "T-"). With a maximum of 41 the
     * result is "T-42".
     */
    private String calculateTicketTechnicalId(Landscape landscape, boolean batchMode) {
        String ticketTechnicalIdPrefix = resolvePrefixForTicket(landscape);

        Integer maxTicketNumber = ticketDao.getMaxTicketNumberByOrganizationIdAndPrefix(
            landscape.getOrganizationId(),
            ticketTechnicalIdPrefix,
            ticketTechnicalIdPrefix.length() + 1,
            batchMode
        );
        // No existing ticket with this prefix gives null, so the first ticket becomes number 1,
        // for example "T-1".
        if (maxTicketNumber == null) {
            maxTicketNumber = 0;
        }
        maxTicketNumber += 1;

        return "%s%s".formatted(ticketTechnicalIdPrefix, maxTicketNumber);
    }

    /**
     * A non-blank ticket prefix in the landscape's additional data wins over the configured
     * default, and a dash is always appended, so "OPS" becomes "OPS-".
     */
    private String resolvePrefixForTicket(Landscape mainLandscape) {
        String prefixToUse = this.ticketIdPrefix;
        if (StringUtils.isNotBlank(mainLandscape.getDeserializedAdditionalData().getTicketPrefix())) {
            prefixToUse = mainLandscape.getDeserializedAdditionalData().getTicketPrefix();
        }
        return "%s-".formatted(prefixToUse);
    }
}
