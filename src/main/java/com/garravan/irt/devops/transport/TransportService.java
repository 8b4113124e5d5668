/*
 * Creates transports, which move tracked objects along the ordered items of a landscape, and runs
 * follow-up operations on existing transports. Camel routes drive the creation flow through header
 * and body bindings: a register method stores a CreateTransportResult under the request id in the
 * Hazelcast map "createTransportResultMap", createOrUpdateTransport reads it, validates, builds
 * the transport for the landscape's platform and writes the final stage back, and the
 * synchronization methods run one CTT synchronization round before completeTransportUpdate closes
 * the entry. Every step that changes the stored result puts it back into the map, because the map
 * holds its own copy. Technical transport ids are computed and inserted under a per-organization
 * Hazelcast lock so that concurrent creations draw distinct numbers.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.MissingDependenciesForTransportFunctionalityException;
import com.garravan.irt.common.exception.TransportCreationValidationException;
import com.garravan.irt.common.facade.OrganizationProgressNotifierFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.LandscapeItemStatus;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.ticket.TicketModelInitializationService;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SkipImportRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.AgreementsArchiveBuilder;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.PiTransportService;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.ejbclient.TransportServiceBeanClient;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.sap.aii.ib.core.transport.api.results.ExportResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Extends AbstractTransportService, whose constructor receives the shared DAOs and mappers;
 * ticketDao, transportDao, trackedObjectDao, agentDao, blobStoreEntryDao, blobStoreEntryMapper and
 * transportConfigurationSimpleService are used below as inherited members.
 */
@Service
@Slf4j
public class TransportService extends AbstractTransportService {

    /**
     * Joins the prefix and the running number of a technical transport id.
     * resolvePrefixForTransport appends it, and calculateTransportTechnicalId splits on its last
     * occurrence to read the number back, so "TR" and 42 give "TR-42".
     */
    private static final String TRANSPORT_PREFIX_SEPARATOR = "-";

    private final LandscapeDao landscapeDao;
    private final PropertyDao propertyDao;
    private final TransportSearchService transportSearchService;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Injected as optional, so this can be null;
     * createProTransportUsingInternalTransportManagement checks for null before calling it and
     * throws MissingDependenciesForTransportFunctionalityException instead.
     */
    private final PiTransportService piTransportService;
    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TransportValidationService transportValidationService;
    /**
     * Optional bean like piTransportService; it is checked for null before the repository or
     * folder export.
     */
    private final TransportServiceBeanClient transportServiceBeanClient;
    private final ApplicationEventPublisher applicationEventPublisher;
    private final OrganizationProgressNotifierFacade organizationProgressNotifier;
    /**
     * Provides the cluster-wide maps "createTransportResultMap", which holds creation progress
     * keyed by request id, and "operationLocks", which serializes technical id numbering per
     * organization.
     */
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    /**
     * Default prefix read from the irt.config.transport-id-prefix property; a landscape's own
     * non-blank transportPrefix overrides it in resolvePrefixForTransport.
     */
    private final String transportIdPrefix;
    private final TransportHistoryEdgeService transportHistoryEdgeService;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final AgreementsArchiveBuilder agreementsArchiveBuilder;

    /**
     * PiTransportService and TransportServiceBeanClient are marked required = false, so the
     * context starts without them and the matching fields stay null.
     */
    public TransportService(
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        LandscapeDao landscapeDao,
        AgentMapper agentMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        LandscapeService landscapeService,
        ObjectMapper jsonObjectMapper,
        TransportSearchService transportSearchService,
        LandscapeSearchService landscapeSearchService,
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        @Autowired(required = false) PiTransportService piTransportService,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        PropertyDao propertyDao,
        TransportConfigurationServiceLocator transportConfigurationServiceLocator,
        TicketModelInitializationService ticketModelInitializationService,
        TransportStatusTransitionService transportStatusTransitionService,
        TransportValidationService transportValidationService,
        @Autowired(required = false) TransportServiceBeanClient transportServiceBeanClient,
        ApplicationEventPublisher applicationEventPublisher,
        OrganizationProgressNotifierFacade organizationProgressNotifier,
        HazelcastInstance hazelcastInstance,
        ProducerTemplate producerTemplate,
        @Value("${irt.config.transport-id-prefix}") String transportIdPrefix,
        TransportHistoryEdgeService transportHistoryEdgeService,
        AgreementsArchiveBuilder agreementsArchiveBuilder
    ) {
        // Hands the shared persistence and configuration dependencies to the parent class, which
        // exposes them to the methods below.
        super(ticketMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper, landscapeService,
            jsonObjectMapper,
            trackedObjectDao,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            transportConfigurationSimpleService,
            agentDao
        );
        this.landscapeDao = landscapeDao;
        this.transportSearchService = transportSearchService;
        this.landscapeSearchService = landscapeSearchService;
        this.piTransportService = piTransportService;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.propertyDao = propertyDao;
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.ticketModelInitializationService = ticketModelInitializationService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.transportValidationService = transportValidationService;
        this.transportServiceBeanClient = transportServiceBeanClient;
        this.applicationEventPublisher = applicationEventPublisher;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
        this.transportIdPrefix = transportIdPrefix;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.agreementsArchiveBuilder = agreementsArchiveBuilder;
    }

    /**
     * Records a new creation request. The result starts in NEW_TRANSPORT mode at stage
     * PREPARE_DATA_FOR_CREATION and keeps the caller's identity and request, which
     * createOrUpdateTransport later reads back by the same requestId. Registering a requestId that
     * is already present replaces the earlier entry.
     */
    public void registerNewTransportCreationProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("currentUserName") String currentUserName,
        @Header("currentUserEmail") String currentUserEmail,
        @Body CreateTransportRequest createTransportRequest) {
        log.debug("#registerNewTransportCreationProcess(String requestId, String organizationId, String currentUserName, String currentUserEmail, CreateTransportRequest createTransportRequest): {}, {}, {}, {}, {}", requestId, organizationId, currentUserName, currentUserEmail, createTransportRequest);
        CreateTransportResult createTransportResult = new CreateTransportResult(requestId, organizationId);
        createTransportResult.setCurrentUserName(currentUserName);
        createTransportResult.setCurrentUserEmail(currentUserEmail);
        createTransportResult.setInitialRequest(createTransportRequest);
        createTransportResult.setMode(CreateTransportResult.Mode.NEW_TRANSPORT);
        createTransportResult.setStage(CreateTransportResult.Stage.PREPARE_DATA_FOR_CREATION);

        // Every method in this class resolves the map by the same name, so they all share one
        // progress entry per request id across the cluster.
        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        // The map keeps its own serialized copy, so any change made later to the local object is
        // visible to others only after another put, which is why each later step ends with one.
        createProTransportResultMap.put(requestId, createTransportResult);
    }

    /**
     * Builds an APPEND_TO_EXISTENT_TRANSPORT entry from an existing CTS_ROOT transport, rebuilding
     * the request from that transport's name, external id, landscape and linked tickets.
     * createOrUpdateTransport rejects this mode with an ApplicationException, so an entry
     * registered here cannot reach creation.
     */
    @Deprecated
    public void registerAppendToExistentTransportCreationProcess(
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("currentUserName") String currentUserName,
        @Header("currentUserEmail") String currentUserEmail,
        @Header("transportId") String transportId
    ) {
        log.debug("#registerAppendToExistentTransportCreationProcess(String requestId, String organizationId, String currentUserName, String currentUserEmail, String transportId): {}, {}, {}, {}, {}", requestId, organizationId, currentUserName, currentUserEmail, transportId);

        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportId, organizationId, false);
        Assert.notNull(transport, String.format("Cannot find Transport by id %s", transportId));
        // Only CTS root transports can be registered this way; Assert throws
        // IllegalArgumentException with the given message when the type differs.
        Assert.isTrue(TransportType.CTS_ROOT.equals(transport.getTransportType()), String.format("Transport %s (%s) was found but it's not a CTS root transport", transport.getTechnicalTransportId(), transport.getId()));

        // The ticket links are read from storage, so the rebuilt request covers the tickets
        // currently linked to the existing transport.
        List<String> ticketIds = transportDao.getTicketIdsByTransportId(transport.getId());

        CreateTransportRequest createTransportRequest = new CreateTransportRequest();
        createTransportRequest.setName(transport.getName());
        createTransportRequest.setExternalId(transport.getExternalId());
        createTransportRequest.setLandscapeId(transport.getLandscape().getId());
        createTransportRequest.setType(TransportType.CTS_ROOT);
        createTransportRequest.setTicketIds(ticketIds);

        CreateTransportResult createTransportResult = new CreateTransportResult(requestId, organizationId);
        createTransportResult.setCurrentUserName(currentUserName);
        createTransportResult.setCurrentUserEmail(currentUserEmail);
        createTransportResult.setInitialRequest(createTransportRequest);
        createTransportResult.setMode(CreateTransportResult.Mode.APPEND_TO_EXISTENT_TRANSPORT);
        createTransportResult.setStage(CreateTransportResult.Stage.PREPARE_DATA_FOR_UPDATE);
        // Stores transportId exactly as passed, which may be either the id or the technical id
        // that the lookup above accepts.
        createTransportResult.setExistentTransportId(transportId);

        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");

        createProTransportResultMap.put(requestId, createTransportResult);
    }

    /**
     * Turns a registered request into a persisted transport inside one transaction. After the mode
     * and input checks it resolves a group id, chooses a creation path by platform and
     * integrated-management flag, then records CREATED_SUCCESSFULLY and the new id. The landscape
     * is attached to the returned transport because the route steps that take a Transport body,
     * saveTransportConfigurationsForObjectVersionsInTransport and buildAndSaveAgreementsArchive,
     * read transport.getLandscape().
     */
    @Transactional
    public Transport createOrUpdateTransport(@Header("requestId") String requestId) {
        log.debug("createOrUpdateTransport(String requestId): {}", requestId);

        boolean batchMode = false;

        IMap<String, CreateTransportResult> createProTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        // When no entry exists for requestId, get returns null and the mode check on the next line
        // throws NullPointerException.
        CreateTransportResult createTransportResult = createProTransportResultMap.get(requestId);

        // Only NEW_TRANSPORT entries continue; any other mode ends here with an
        // ApplicationException.
        boolean newTransportCreationMode = createTransportResult.getMode().equals(CreateTransportResult.Mode.NEW_TRANSPORT);
        if (!newTransportCreationMode) {
            throw new ApplicationException("APPEND_TO_EXISTENT_TRANSPORT mode is not allowed anymore");
        }

        if (newTransportCreationMode) {
            // The stage change stays local until the put at the end of the method, so other
            // readers keep seeing the registered stage, and an exception in between leaves the
            // stored entry unchanged.
            createTransportResult.setStage(CreateTransportResult.Stage.CREATION_IN_PROGRESS);
        } else {
            createTransportResult.setStage(CreateTransportResult.Stage.UPDATE_IN_PROGRESS);
        }

        CreateTransportRequest createTransportRequest = createTransportResult.getInitialRequest();
        String organizationId = createTransportResult.getOrganizationId();
        String currentUserName = createTransportResult.getCurrentUserName();
        String currentUserEmail = createTransportResult.getCurrentUserEmail();

        // Assert throws IllegalArgumentException, so a request without a name or landscape id
        // fails before any lookup or write.
        Assert.notNull(createTransportRequest.getName(), "Name is required");
        Assert.notNull(createTransportRequest.getLandscapeId(), "Landscape Id is required");
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(createTransportRequest.getLandscapeId(), organizationId);
        Assert.notNull(landscape, String.format("Couldn't find Landscape with id %s", createTransportRequest.getLandscapeId()));
        // Two items is the minimum because index 0 is treated as the source and the others as
        // targets throughout; createNewTransport also reads index 1 for CPI landscapes, which
        // would fail with fewer items.
        Assert.isTrue(CollectionUtils.isNotEmpty(landscape.getLandscapeItems()) && landscape.getLandscapeItems().size() > 1, String.format("Landscape with id %s must have at least 2 items!", createTransportRequest.getLandscapeId()));

        if (CollectionUtils.isEmpty(createTransportRequest.getTicketIds())) {
            throw new ApplicationException("It is not possible to create a Transport without linking to tickets");
        }

        // A landscape using integrated transport management accepts creation only when the request
        // carries a startTransportRequestId, that is, when it belongs to a start-transports
        // operation; completeTransportUpdate later notifies that operation.
        if (createTransportResult.getInitialRequest().getStartTransportRequestId() == null
            && landscape.isUseIntegratedTransportManagement()) {
            throw new ApplicationException(String.format("Landscape %s has \'Use Integrated Transport Management\' flag enabled so it's impossible to create a Transport", landscape.getName()));
        }

        String transportGroupId = null;
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
        // batchMode is false here, and the same flag is passed on to the CPI path and to the
        // history edge service below.
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);

        // Fills each ticket's transports list, which the loop below reads to find a group to join.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);

        // Takes the group of the first transport of the first ticket, in search order, that has
        // transports; a null group id there lets the search continue. For tickets A with no
        // transports and B whose first transport has group g1, the group is g1.
        for (Ticket ticket : tickets) {
            if (CollectionUtils.isNotEmpty(ticket.getTransports())) {
                transportGroupId = ticket.getTransports().get(0).getGroupId();
            }
            if (transportGroupId != null) {
                break;
            }
        }

        // With no group found on the tickets, a non-blank group id from the request is used,
        // otherwise a random UUID, so every new transport gets a group.
        if (transportGroupId == null) {
            transportGroupId = StringUtils.isNotBlank(createTransportRequest.getGroupId())
                ? createTransportRequest.getGroupId()
                : UUID.randomUUID().toString();
        }

        // Written back so that createNewTransport and the CTS child requests built from this
        // request copy the same group id.
        createTransportRequest.setGroupId(transportGroupId);

        Transport transport;
        // Three paths: PRO without integrated management builds a CTS_ROOT or FILE transport, PRO
        // with integrated management uses the internal path, and every other platform goes to
        // createCpiOrApiMgmtTransport. Any other PRO type is rejected.
        if (landscape.getPlatform().equals(Platform.PRO)
            && !landscape.isUseIntegratedTransportManagement()) {

            if (TransportType.CTS_ROOT.equals(createTransportRequest.getType())) {
                transport = createProCtsTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
            } else if (TransportType.FILE.equals(createTransportRequest.getType())) {
                transport = createProFileTransportUsingExternalTransportManagement(createTransportRequest, landscape, currentUserEmail, organizationId);
            } else {
                throw new ApplicationException(String.format("Transport Type %s is not expected", createTransportRequest.getType()));
            }
        } else if (landscape.getPlatform().equals(Platform.PRO)) {
            transport = createProTransportUsingInternalTransportManagement(createTransportRequest, landscape, currentUserName, currentUserEmail, organizationId);
        } else {
            transport = createCpiOrApiMgmtTransport(createTransportRequest, landscape, currentUserEmail, organizationId, batchMode);
            // History edges are added only when the transport is linked to exactly one ticket,
            // using that ticket as the trigger.
            if (createTransportRequest.getTicketIds().size() == 1) {
                transportHistoryEdgeService.addEdgesToGraphBasedOnTriggeredTransport(transport.getId(), createTransportRequest.getTicketIds().get(0), organizationId, batchMode);
            }
        }

        transport.setLandscape(landscape);

        createTransportResult.setStage(CreateTransportResult.Stage.CREATED_SUCCESSFULLY);
        createTransportResult.setCreatedTransportId(transport.getId());
        // Puts the finished entry back so that readers polling by requestId see the final stage
        // and the created transport id.
        createProTransportResultMap.put(requestId, createTransportResult);
        return transport;
    }

    /**
     * For CLOUD_INTEGRATION transports on non-binary landscapes, marks the current transport
     * configuration of each eligible source item as used for a particular version and saves it.
     * Items whose configuration already carries the mark are skipped, so running the step again
     * saves nothing new.
     */
    public void saveTransportConfigurationsForObjectVersionsInTransport(@Body Transport transport, @Header("currentUserName") String currentUserName) {
        log.debug("#saveTransportConfigurationsForObjectVersionsInTransport(Transport transport, String currentUserName): {}, {}", transport, currentUserName);
        if (!RegistryType.CLOUD_INTEGRATION.equals(transport.getDeserializedAdditionalData().getRegistryType())
            || transport.getLandscape().isBinary()) {
            return;
        }

        for (TransportItem transportItem : transport.getTransportItems()) {
            // Target items never carry a configuration, and the canHaveTransportConfiguration flag
            // is the one set by createSourceTransportItem from the allowed-for-configuration
            // types.
            if (!transportItem.isSourceTransportItem()
                || !transportItem.getDeserializedAdditionalData().isCanHaveTransportConfiguration()) {
                continue;
            }

            // Real passwords are kept rather than stubbed, so the data saved back below does not
            // overwrite stored secrets with placeholders; validation, links and related object
            // information are not needed for this step.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                GetCurrentTransportConfigurationRequest.builder()
                    .organizationId(transport.getOrganizationId())
                    .landscapeId(transport.getLandscapeId())
                    .trackedObjectId(transportItem.getTrackedObjectId())
                    .trackedObjectType(transportItem.getTrackedObjectType())
                    .replacePasswordsWithStub(false)
                    .checkValidationErrors(false)
                    .addLinksToValidationErrors(false)
                    .initRelatedObjectInfo(false)
                    .build()
            );
            // The cast requires that configurations in this registry are
            // CpiIflowTransportConfigurationData; any other type raises ClassCastException.
            CpiIflowTransportConfigurationData transportConfigurationData = (CpiIflowTransportConfigurationData) currentTransportConfiguration.getTransportConfigurationData();
            if (transportConfigurationData.isUsedForParticularVersion()) {
                continue;
            }
            transportConfigurationData.setUsedForParticularVersion(true);
            // Saves the flagged data for this landscape and tracked object through the locator,
            // recorded under currentUserName and the transport's organization.
            transportConfigurationServiceLocator.saveTransportConfiguration(
                transport.getLandscapeId(),
                transportItem.getTrackedObjectId(),
                transportConfigurationData,
                null,
                true,
                true,
                transport.getOrganizationId(),
                currentUserName
            );
        }
    }

    /**
     * For landscapes that are composite with the locked version workflow, packs every
     * CLOUD_AGREEMENT object among the source items into one archive, stores it as a blob entry
     * and records the entry id in the transport's additional data. It returns without writing
     * anything when the landscape does not qualify or no agreement is present.
     */
    @Transactional
    public void buildAndSaveAgreementsArchive(
        @Body Transport transport,
        @Header("currentUserName") String currentUserName
    ) {
        log.debug("#buildAndSaveAgreementsArchive: transport = {}, currentUserName = {}", transport, currentUserName);
        if (!transport.getLandscape().isCompositeWithLockedVersionWorkflow()) {
            return;
        }
        // Reads the TrackedObject kept on each source item, which createSourceTransportItem sets
        // for items built from tracked objects.
        List<TrackedObject> agreements = transport.getTransportItems().stream()
            .filter(TransportItem::isSourceTransportItem)
            .map(TransportItem::getTrackedObject)
            .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.CLOUD_AGREEMENT))
            .toList();
        if (agreements.isEmpty()) {
            return;
        }

        // Both agents are Optional values read with get(), which throws NoSuchElementException
        // when the transport has no source or no first target agent.
        byte[] archive = agreementsArchiveBuilder.buildAgreementsArchive(agreements, transport.getSourceAgent().get(), transport.getFirstTargetAgent().get());
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setPayload(archive);
        blobStoreEntry.setEntryType(BlobStoreEntryType.AGREEMENTS_ARCHIVE);
        blobStoreEntry.setCreatedBy(currentUserName);
        blobStoreEntry.setCreationDate(new Date());
        blobStoreEntry.setOrganizationId(transport.getOrganizationId());
        blobStoreEntryDao.insert(blobStoreEntry);

        // The id read here is the one the insert leaves on the entry. Additional data is edited in
        // its deserialized form and must be serialized before update, otherwise the stored
        // transport keeps the old JSON.
        transport.getDeserializedAdditionalData().setAgreementsArchiveId(blobStoreEntry.getId());
        transport.serializeAdditionalData();
        transportDao.update(transport);
    }

    /**
     * Decides whether to synchronize the source system or give up. On the first call for a request
     * it builds one CTT synchronization request for the agent of the source landscape item and
     * moves the stage to SOURCE_SYSTEM_SYNCHRONIZATION. Once processSynchronizationResult has set
     * alreadyTriedToPerformSynchronization, a second call closes the request as failed and returns
     * an empty list, so each request gets at most one synchronization round.
     */
    public List<CttSynchronizationRequest> createSynchronizationRequests(@Header("requestId") String requestId, @Header("errorMessage") String errorMessage) {
        log.debug("createSynchronizationRequests(String requestId): {}", requestId);

        boolean batchMode = false;

        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();

        if (!createTransportResult.isAlreadyTriedToPerformSynchronization()) {
            CreateTransportRequest createTransportRequest = createTransportResult.getInitialRequest();
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(createTransportRequest.getLandscapeId(), createTransportResult.getOrganizationId(), batchMode);
            // Index 0 is the source landscape item, as in every other method here.
            LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
            Agent agent = agentDao.getByIdAndOrganizationId(sourceLandscapeItem.getAgentId(), createTransportResult.getOrganizationId(), batchMode);

            createTransportResult.setStage(CreateTransportResult.Stage.SOURCE_SYSTEM_SYNCHRONIZATION);
            createTransportResultMap.put(requestId, createTransportResult);

            CttSynchronizationRequest cttSynchronizationRequest = prepareCttSynchronizationRequestForAgent(requestId, createTransportResult, agent, batchMode);
            cttSynchronizationRequests.add(cttSynchronizationRequest);
        } else {
            // The text passed here is never blank, even when errorMessage is null, so
            // completeTransportUpdate always marks the request FAILED on this branch.
            completeTransportUpdate(
                requestId,
                "Some source objects were determined as missing in CTT, synchronization has been processed, but new object versions were not found:\n" + errorMessage
            );
        }
        return cttSynchronizationRequests;
    }

    /**
     * Records a finished synchronization against its creation request. The request id comes from
     * the event header that prepareCttSynchronizationRequestForAgent set, and the flag set here
     * makes the next createSynchronizationRequests call close the request instead of synchronizing
     * again. Returns the updated result for the route to continue with.
     */
    public CreateTransportResult processSynchronizationResult(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#processSynchronizationResult(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.CREATE_TRANSPORT_REQUEST_ID.name());

        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        createTransportResult.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
        createTransportResult.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);
        createTransportResult.setAlreadyTriedToPerformSynchronization(true);

        createTransportResultMap.put(requestId, createTransportResult);

        return createTransportResult;
    }

    /**
     * Closes a creation request. The duration is end minus start in milliseconds, so a start at
     * 10:00:00.000 and an end at 10:00:02.500 give 2500. Only a non-blank errorMessage sets
     * FAILED; otherwise the stage already stored, such as CREATED_SUCCESSFULLY, is kept.
     */
    public void completeTransportUpdate(
        @Header("requestId") String requestId,
        @Header("errorMessage") String errorMessage
    ) {
        log.debug("#completeTransportUpdate(String requestId, String errorMessage): {}, {}", requestId, errorMessage);

        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createOrUpdateTransportResult = createTransportResultMap.get(requestId);
        createOrUpdateTransportResult.setFinished(true);
        createOrUpdateTransportResult.setEndTime(new Date());
        createOrUpdateTransportResult.setDuration(createOrUpdateTransportResult.getEndTime().getTime() - createOrUpdateTransportResult.getStartTime().getTime());

        if (StringUtils.isNotBlank(errorMessage)) {
            createOrUpdateTransportResult.setErrorMessage(errorMessage);
            createOrUpdateTransportResult.setStage(CreateTransportResult.Stage.FAILED);
        }

        createTransportResultMap.put(requestId, createOrUpdateTransportResult);

        // Requests that belong to a start-transports operation are handed to its seda queue.
        // purgeWhenStopping makes Camel drop queued messages when the route stops.
        if (createOrUpdateTransportResult.getInitialRequest().getStartTransportRequestId() != null) {
            producerTemplate.sendBody("seda:finishStartTransportsOperationAfterTransportsCreation?purgeWhenStopping=true", createOrUpdateTransportResult);
        }
    }

    /**
     * Skips the import into one target landscape item of a CPI transport that was created with
     * only-configuration import. Every transport item at that landscape item becomes SKIPPED, the
     * status transition service may move the transport to waiting for approval, and skipping the
     * last landscape item also lets it move the transport to imported or reverted. Any other
     * transport is rejected. All updates share one transaction.
     */
    @Transactional
    public void skipImport(SkipImportRequest skipImportRequest, String organizationId, String currentUserName, String currentUserTechnicalId) {
        log.debug("#skipImport(SkipImportRequest skipImportRequest, String organizationId, String currentUserName, String currentUserTechnicalId): {} {}, {}, {}", skipImportRequest, organizationId, currentUserName, currentUserTechnicalId);

        boolean batchMode = false;

        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(skipImportRequest.getTransportId(), organizationId, false);
        Landscape landscape = transport.getLandscape();

        if (transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()
            && Platform.CPI.equals(landscape.getPlatform())) {
            List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
            Map<String, LandscapeItem> landscapeItemMap = Utils.buildIdToObjectMap(landscapeItems, AbstractEntity::getId);

            // Yields null when the requested id is not an item of the transport's landscape, and
            // that null is passed on to the transition call below.
            LandscapeItem targetLandscapeItem = landscapeItemMap.get(skipImportRequest.getTargetLandscapeItemId());

            for (TransportItem transportItem : transport.getTransportItems()) {
                if (transportItem.getLandscapeItemId().equals(skipImportRequest.getTargetLandscapeItemId())) {
                    transportItem.setStatus(TransportItemStatus.SKIPPED);
                    transportDao.updateTransportItem(transportItem, batchMode);
                }
            }

            transportStatusTransitionService.moveTransportToWaitingForApprovalForNonBinaryLandscapeIfNecessary(transport, targetLandscapeItem, currentUserName);

            // The last item in the ordered list is the final target. For items DEV, QA and PROD,
            // skipping PROD triggers the final transition and skipping QA does not.
            LandscapeItem lastLandscapeItem = landscapeItems.get(landscapeItems.size() - 1);

            if (skipImportRequest.getTargetLandscapeItemId().equals(lastLandscapeItem.getId())) {
                transportStatusTransitionService.moveTransportToImportedOrRevertedIfNecessary(transport, currentUserName, currentUserTechnicalId);
            }
        } else {
            throw new ApplicationException("It is possible to skip import only for CPI transports created with \"only configuration\" option");
        }
    }

    /**
     * Re-encrypts channel passwords of a PRO migration transport in the INTEGRATION_DIRECTORY
     * registry. The checks run in order: the transport exists, the landscape is PRO, the registry
     * type matches, the validation service allows the operation, and at least one linked ticket is
     * a MIGRATION ticket. For each source CHANNEL item, password parameters are replaced from
     * their open source value and the configuration is saved; a transport without any source
     * channel ends in an ApplicationException.
     */
    @Transactional
    public void migratePasswordsIfPossible(String id, String organizationId, String currentUserName) {
        log.debug("#migratePasswordsIfPossible(String id, String organizationId): {}, {}", id, organizationId);

        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);

        if (transport == null) {
            throw new ApplicationException(String.format("Cannot find Transport by id %s", id));
        }

        Landscape landscape = transport.getLandscape();

        if (!Platform.PRO.equals(landscape.getPlatform())) {
            throw new ApplicationException("This operation is available only for PRO Landscapes");
        }

        if (!RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())) {
            throw new ApplicationException("This operation is available only for Transports with INTEGRATION_DIRECTORY registry type");
        }

        transportValidationService.validateIfItIsPossibleToPerformOperation(transport, "\'Migrate passwords if possible\'");

        boolean transportIsLinkedWithMigrationProTicket = false;
        for (Ticket ticket : transport.getTickets()) {
            if (TicketType.MIGRATION.equals(ticket.getTicketType())) {
                transportIsLinkedWithMigrationProTicket = true;
                break;
            }
        }

        if (!transportIsLinkedWithMigrationProTicket) {
            throw new ApplicationException("This operation is available only for Transports linked with Migration Tickets");
        }

        boolean channelsFound = false;

        for (TransportItem sourceTransportItem : transport.getTransportItems()) {
            // Items built from XiReferenceMetadata carry no tracked object, so they are skipped
            // and the metadata is logged to identify them.
            if (sourceTransportItem.getTrackedObject() == null) {
                log.warn("tracked object is null for source transport item {} ({})",
                    sourceTransportItem.getId(),
                    sourceTransportItem.getDeserializedAdditionalData().getXiReferenceMetadata()
                );
                continue;
            }
            if (sourceTransportItem.isSourceTransportItem()
                && TrackedObjectType.CHANNEL.equals(sourceTransportItem.getTrackedObject().getObjectType())) {
                channelsFound = true;

                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                // Passwords are requested unstubbed because replacePasswordsIfPossible needs the
                // open values, and validation errors are checked for this call.
                CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                    GetCurrentTransportConfigurationRequest.builder()
                        .organizationId(organizationId)
                        .landscapeId(landscape.getId())
                        .trackedObjectId(sourceTrackedObject.getId())
                        .trackedObjectType(sourceTrackedObject.getObjectType())
                        .replacePasswordsWithStub(false)
                        .checkValidationErrors(true)
                        .addLinksToValidationErrors(false)
                        .initRelatedObjectInfo(false)
                        .build()
                );

                TransportConfigurationData transportConfigurationData = currentTransportConfiguration.getTransportConfigurationData();
                // The cast requires that CHANNEL configurations on PRO landscapes are
                // ProChannelTransportConfigurationData; any other type raises ClassCastException.
                ProChannelTransportConfigurationData proChannelTransportConfigurationData = (ProChannelTransportConfigurationData) transportConfigurationData;

                // Adapter-specific attributes and module parameters are both scanned;
                // replacePasswordsIfPossible ignores any parameter that is not a password.
                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getAdapterSpecificAttributeParameters()) {
                    replacePasswordsIfPossible(sourceTransportItem, transportConfigurationParameterData);
                }

                for (TransportConfigurationParameterData transportConfigurationParameterData : proChannelTransportConfigurationData.getModuleParameters()) {
                    replacePasswordsIfPossible(sourceTransportItem, transportConfigurationParameterData);
                }

                transportConfigurationServiceLocator.saveTransportConfiguration(
                    landscape.getId(),
                    sourceTrackedObject.getId(),
                    transportConfigurationData,
                    null,
                    false,
                    true,
                    organizationId,
                    currentUserName
                );
            }
        }

        // Thrown only when no source item of type CHANNEL was found; when channels were found,
        // their configurations have already been saved by this point.
        if (!channelsFound) {
            throw new ApplicationException(String.format("Transport %s doesn't have any channels", transport.getTechnicalTransportId()));
        }
    }

    /**
     * Re-checks the security content references that were previously not found for one transport
     * item against the storage of the agent behind that item's landscape item, then stores
     * whatever is still not found. With earlier references [a, b] of which b now exists, [a] is
     * saved.
     */
    @Transactional
    public void checkSecurityContent(String transportItemId, String organizationId) {
        boolean batchMode = false;

        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Cannot find TransportItem by id %s", transportItemId));
        }

        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportItem.getTransportId(), organizationId, false);

        Landscape landscape = transport.getLandscape();
        Map<String, LandscapeItem> landscapeItemsMap = Utils.buildIdToObjectMap(landscape.getLandscapeItems(), LandscapeItem::getId);

        List<SecurityContentReference> securityContentReferences = transportItem.getDeserializedAdditionalData().getNotFoundSecurityContentReferences();

        // The agent is taken from the item's own landscape item, so source and target items are
        // checked against the agent of the system they belong to.
        SecurityContentReferenceStorage securityContentReferenceStorage = cpiSecurityContentReferenceService.getSecurityContentReferenceStorage(landscapeItemsMap.get(transportItem.getLandscapeItemId()).getAgentId(), batchMode);

        List<SecurityContentReference> notFoundSecurityContentReferences = cpiSecurityContentReferenceService.checkSecurityContentReferences(securityContentReferences, securityContentReferenceStorage);

        transportItem.getDeserializedAdditionalData().setNotFoundSecurityContentReferences(notFoundSecurityContentReferences);
        // Serialized before the update so the shortened list is part of the stored JSON.
        transportItem.serializeAdditionalData();
        transportDao.updateTransportItem(transportItem);
    }

    /**
     * Builds a CTS root transport with one CTS_CHILD transport per CTS child object. The root is
     * inserted first to get its technical id. Each child inherits group, tickets and landscape
     * from the request, takes its name and external id from the child tracked object, and gets
     * items from both tracked object ids and XI reference metadata. After the loop the root is
     * linked to the tickets and to each child.
     */
    private Transport createProCtsTransport(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId
    ) {
        // An external id is mandatory for the root; Assert throws IllegalArgumentException when it
        // is blank.
        Assert.isTrue(StringUtils.isNotBlank(createTransportRequest.getExternalId()), "CTS Transport Request is required");

        Transport rootCtsTransportEntry = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
        insertTransport(rootCtsTransportEntry, landscape, false);

        List<String> childCtsTransportIds = new ArrayList<>();
        Set<String> ctsChildIds = new HashSet<>();
        // A child may appear in either map or in both; the set gives each child exactly one
        // transport.
        ctsChildIds.addAll(createTransportRequest.getCtsChildIdToTrackedObjectIds().keySet());
        ctsChildIds.addAll(createTransportRequest.getCtsChildIdToXiReferenceMetadataList().keySet());

        for (String ctsChildId : ctsChildIds) {
            TrackedObject ctsChild = trackedObjectDao.getById(ctsChildId, false);

            // May be null when the child appears only in the metadata map; the isNotEmpty check
            // below handles null.
            List<String> trackedObjectIds = createTransportRequest.getCtsChildIdToTrackedObjectIds().get(ctsChildId);

            CreateTransportRequest createCtsTransportItemRequest = new CreateTransportRequest();
            createCtsTransportItemRequest.setName(ctsChild.getName());
            createCtsTransportItemRequest.setType(TransportType.CTS_CHILD);
            createCtsTransportItemRequest.setGroupId(createTransportRequest.getGroupId());
            createCtsTransportItemRequest.setTicketIds(createTransportRequest.getTicketIds());
            createCtsTransportItemRequest.setExternalId(ctsChild.getDeserializedAdditionalData().getExternalVersionId());
            createCtsTransportItemRequest.setLandscapeId(createTransportRequest.getLandscapeId());
            createCtsTransportItemRequest.setTrackedObjectIds(trackedObjectIds);

            Transport childCtsTransportEntry = createNewTransport(createCtsTransportItemRequest, landscape, currentUserEmail, organizationId);
            List<TransportItem> childCtsTransportEntryItems = new ArrayList<>();

            // Items are built before the child is inserted, reading the child's id and each item's
            // id, so those ids must already be set when the objects are created; the DAO calls
            // after the insert only persist them.
            if (CollectionUtils.isNotEmpty(trackedObjectIds)) {
                TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
                trackedObjectSearchCriteria.setTrackedObjectIds(createCtsTransportItemRequest.getTrackedObjectIds());
                childCtsTransportEntryItems.addAll(createTransportItems(trackedObjectSearchCriteria, childCtsTransportEntry, landscape));
            }

            List<XiReferenceMetadata> xiReferenceMetadataList = createTransportRequest.getCtsChildIdToXiReferenceMetadataList().get(ctsChildId);
            if (CollectionUtils.isNotEmpty(xiReferenceMetadataList)) {
                childCtsTransportEntryItems.addAll(createTransportItems(xiReferenceMetadataList, childCtsTransportEntry, landscape));
            }

            // The child shares the root's group id, so on composite landscapes with the locked
            // version workflow it takes the number already used by the group.
            insertTransport(childCtsTransportEntry, landscape, false);

            for (String ticketId : createTransportRequest.getTicketIds()) {
                transportDao.addLinkBetweenTransportAndTicket(childCtsTransportEntry.getId(), ticketId);
            }

            childCtsTransportIds.add(childCtsTransportEntry.getId());

            for (TransportItem childCtsTransportEntryItem : childCtsTransportEntryItems) {
                transportDao.addTransportItem(childCtsTransportEntryItem);
            }
        }

        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportDao.addLinkBetweenTransportAndTicket(rootCtsTransportEntry.getId(), ticketId);
        }

        for (String childCtsTransportId : childCtsTransportIds) {
            // The root-to-child links are added only after every child exists, so the root
            // references persisted transports.
            transportDao.addCtsTransportLink(rootCtsTransportEntry.getId(), childCtsTransportId, false);
        }

        return rootCtsTransportEntry;
    }

    /**
     * Builds a single FILE transport on a PRO landscape with external transport management, taking
     * items from the request's tracked object ids and XI reference metadata. Either list may be
     * null or empty; with both empty the transport is inserted with no items.
     */
    private Transport createProFileTransportUsingExternalTransportManagement(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId
    ) {
        Transport transport = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
        List<TransportItem> transportItems = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(createTransportRequest.getTrackedObjectIds())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());

            transportItems.addAll(createTransportItems(trackedObjectSearchCriteria, transport, landscape));
        }

        if (CollectionUtils.isNotEmpty(createTransportRequest.getXiReferenceMetadataList())) {
            transportItems.addAll(createTransportItems(createTransportRequest.getXiReferenceMetadataList(), transport, landscape));
        }

        insertTransport(transport, landscape, false);

        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        }

        for (TransportItem transportItem : transportItems) {
            transportDao.addTransportItem(transportItem);
        }

        return transport;
    }

    /**
     * Builds a PRO transport. Without integrated management the object versions come from a file
     * transport found on the source system by external id. With integrated management and a
     * REPOSITORY or INTEGRATION_DIRECTORY registry, the selected objects are exported from the
     * source agent and the export is stored as a compressed blob whose id goes on the request.
     * Other registry types skip the export. The transport is then created, and
     * INTEGRATION_DIRECTORY transports are validated.
     */
    private Transport createProTransportUsingInternalTransportManagement(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserName,
        String currentUserEmail,
        String organizationId
    ) {
        // The agent of the source landscape item performs the lookups and exports and supplies the
        // URL for the missing-dependency error.
        Agent agent = landscape.getLandscapeItems().get(0).getAgent();

        if (!landscape.isUseIntegratedTransportManagement()) {
            Assert.isTrue(StringUtils.isNotBlank(createTransportRequest.getExternalId()), "External Transport ID is required");

            if (piTransportService == null) {
                throw new MissingDependenciesForTransportFunctionalityException(agent.getUrl());
            }

            ProTransport proFileTransport = piTransportService.findFileTransportOnSourceSystem(landscape, createTransportRequest.getExternalId());
            // The request's tracked object ids are replaced by the version ids of the file
            // transport, and those versions become the items.
            createTransportRequest.setTrackedObjectIds(proFileTransport.getTrackedObjectVersionIds());
        } else if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())
            || RegistryType.INTEGRATION_DIRECTORY.equals(createTransportRequest.getRegistryType())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
            // Deleted objects are excluded, so they are neither checked for parents nor exported.
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

            if (transportServiceBeanClient == null) {
                throw new MissingDependenciesForTransportFunctionalityException(agent.getUrl());
            }

            ExportResult exportResult = null;
            if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())) {
                Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getId);

                // check that the parent objects of the expected type are also selected for the transport
                Set<String> notAddedTrackedObjectNamesWithType = new HashSet<>();
                for (TrackedObject trackedObject : trackedObjects) {
                    TrackedObjectType parentObjectType = TrackedObjectType.getParentTypeByChildType(trackedObject.getObjectType());

                    if (parentObjectType != null) {
                        // Parents of the required type that are not among the selected objects are
                        // collected across all objects first, so one error lists every omission.
                        validateRelatedObjectsPresence(agent, trackedObjectMap, trackedObject, parentObjectType, notAddedTrackedObjectNamesWithType);
                    }
                }

                if (CollectionUtils.isNotEmpty(notAddedTrackedObjectNamesWithType)) {
                    throw new TransportCreationValidationException(
                        String.format(
                            "The following Tracked Objects should be added to the Ticket:\n%s.\nOtherwise Transport will not be successful\n",
                            StringUtils.join(notAddedTrackedObjectNamesWithType, ",\n")
                        )
                    );
                }

                // Exports the selected repository objects through the bean client; the result
                // carries the export file and a transport id.
                exportResult = transportServiceBeanClient.exportRepositoryXiObjectsByTrackedObjectsHavingUnifiedSoftwareComponentId(agent, trackedObjects);
            } else {
                List<String> folderNames = new ArrayList<>();

                for (TrackedObject trackedObject : trackedObjects) {
                    // Each object's swcName is used as a folder name when it is non-empty and not
                    // "/". Objects under "/" contribute nothing, and with no folder names no
                    // export is made.
                    if (StringUtils.isNotEmpty(trackedObject.getSwcName()) && !"/".equals(trackedObject.getSwcName())) {
                        folderNames.add(trackedObject.getSwcName());
                    }
                }

                if (CollectionUtils.isNotEmpty(folderNames)) {
                    exportResult = transportServiceBeanClient.exportIntegrationDirectoryFolders(agent, folderNames);
                }
            }

            if (exportResult != null) {
                try {
                    BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
                    blobStoreEntry.setEntryType(BlobStoreEntryType.PRO_EXPORT_FILE);
                    blobStoreEntry.setPayload(exportResult.getExportFile());
                    blobStoreEntry.setCreationDate(new Date());
                    blobStoreEntry.setCreatedBy(currentUserName);
                    blobStoreEntry.setOrganizationId(organizationId);
                    // Compressed before the insert, so the stored payload is the compressed form;
                    // an IOException while building the entry becomes an ApplicationException.
                    blobStoreEntry.compress();
                    this.blobStoreEntryMapper.insert(blobStoreEntry);

                    createTransportRequest.setExportFileId(blobStoreEntry.getId());

                    if (RegistryType.REPOSITORY.equals(createTransportRequest.getRegistryType())) {
                        // Only repository exports set the external id, taken from the transport id
                        // the export returned.
                        createTransportRequest.setExternalId(exportResult.getTransportId().toString());
                    }
                } catch (IOException ex) {
                    log.error("Cannot create Blob Store Entry: ", ex);
                    throw new ApplicationException(ex);
                }
            }
        }

        Transport transport = createAndSaveTransportWithTransportItems(createTransportRequest, landscape, currentUserEmail, organizationId);

        // INTEGRATION_DIRECTORY transports are validated when their status is the initial one that
        // matches the approval setting: CREATED when approval is required, IN_PROGRESS when it is
        // not.
        if (RegistryType.INTEGRATION_DIRECTORY.equals(transport.getDeserializedAdditionalData().getRegistryType())
            && (TransportStatus.CREATED.equals(transport.getStatus()) && landscape.isRequireTransportApproval()
            || TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !landscape.isRequireTransportApproval())) {
            transportValidationService.validateTransport(transport.getId(), organizationId, false);
        }
        return transport;
    }

    /**
     * Adds every parent of trackedObject that has the required type but is not in
     * trackedObjectMap, formatted as "name (TYPE)". The set removes repeats, so two selected
     * objects sharing the same unselected parent P add one entry for P.
     */
    private void validateRelatedObjectsPresence(
        Agent agent,
        Map<String, TrackedObject> trackedObjectMap,
        TrackedObject trackedObject,
        TrackedObjectType parentTrackedObjectType,
        Set<String> notAddedTrackedObjectNamesWithType
    ) {
        List<TrackedObject> parentObjects = trackedObjectSearchService.getAllParentObjects(Collections.singletonList(trackedObject.getId()), agent.getOrganizationId(), false);
        for (TrackedObject parentObject : parentObjects) {
            if (parentTrackedObjectType.equals(parentObject.getObjectType())) {
                TrackedObject parentTrackedObject = trackedObjectMap.get(parentObject.getId());

                if (parentTrackedObject == null) {
                    notAddedTrackedObjectNamesWithType.add(String.format("%s (%s)", parentObject.getName(), parentObject.getObjectType()));
                }
            }
        }
    }

    /**
     * Checks CPI objects before creating the transport and records any warning on it. A Draft
     * version, or an integration advisory object whose status is Draft, blocks creation. Otherwise
     * objects that reference external resources are compared with the resources in the transport
     * (non-binary landscapes) or with their unsupported references (binary landscapes), which
     * yields a warning rather than an error. Other platforms skip these checks.
     */
    private Transport createCpiOrApiMgmtTransport(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId,
        boolean batchMode
    ) {
        // Assert throws IllegalArgumentException when no tracked object id is given.
        Assert.notEmpty(createTransportRequest.getTrackedObjectIds(), "At least one Tracked Object is required");

        String warningMessage = null;
        if (Platform.CPI.equals(landscape.getPlatform())) {
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

            List<TrackedObject> cpiObjectsHavingExternalResources = new ArrayList<>();
            Set<TrackedObject> externalResourcesFromTransport = new HashSet<>();

            for (TrackedObject trackedObject : trackedObjects) {
                // && binds tighter than ||, so the test is a Draft version, or an integration
                // advisory type whose advisory status is Draft.
                if ("Draft".equals(trackedObject.getVersion())
                    || TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType())
                    && "Draft".equals(trackedObject.getDeserializedAdditionalData().getIntegrationAdvisoryObjectStatus())) {
                    throw new TransportCreationValidationException(
                        String.format("Tracked Object %s is in Draft state. So it is not possible to create a Transport.", trackedObject.getDisplayedName())
                    );
                }

                // An object can be both a referrer and a resource, in which case it lands in both
                // collections.
                if (TrackedObjectType.getCpiObjectTypesHavingExternalResources().contains(trackedObject.getObjectType())) {
                    cpiObjectsHavingExternalResources.add(trackedObject);
                }

                if (TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType())) {
                    externalResourcesFromTransport.add(trackedObject);
                }
            }

            if (!landscape.isBinary()) {
                warningMessage = validateThatTransportContainsAllExternalResources(cpiObjectsHavingExternalResources, externalResourcesFromTransport, landscape, batchMode);
            } else {
                warningMessage = validateThatTransportDoesNotHaveObjectsWithNotSupportedReferences(cpiObjectsHavingExternalResources);
            }
        }

        Transport transport = createAndSaveTransportWithTransportItems(createTransportRequest, landscape, currentUserEmail, organizationId);

        // With a single argument isNoneBlank is a not-blank test, so the empty string returned
        // when nothing is absent stores no warning and skips the update.
        if (StringUtils.isNoneBlank(warningMessage)) {
            transport.getDeserializedAdditionalData().setWarningMessage(warningMessage);
            transport.serializeAdditionalData();
            transportDao.update(transport, batchMode);
        }

        // CPI statuses are derived from the first target item, so this test can fail. A landscape
        // requiring approval whose second item does not gets IN_PROGRESS, and that transport is
        // not validated here.
        if (TransportStatus.CREATED.equals(transport.getStatus()) && landscape.isRequireTransportApproval()
            || TransportStatus.IN_PROGRESS.equals(transport.getStatus()) && !landscape.isRequireTransportApproval()) {
            transportValidationService.validateTransport(transport.getId(), organizationId, false);
        }
        return transport;
    }

    /**
     * Builds a warning for objects whose first-level resource children are not part of the
     * transport. For each such object the names of those children are grouped by type twice, once
     * as they are and once as createNewTechnicalName renders them for the first target landscape
     * item, and the object's name is listed as one that may not work after transport. Returns an
     * empty string when no object has such children.
     */
    private String validateThatTransportContainsAllExternalResources(
        List<TrackedObject> cpiObjectsHavingExternalResources,
        Set<TrackedObject> externalResourcesFromTransport,
        Landscape landscape,
        boolean batchMode
    ) {
        // Only these four resource types are collected and printed; a child of any other resource
        // type still puts its parent into the list of affected objects.
        Map<TrackedObjectType, Set<String>> objectTypeToOldResourcesNamesMap = new HashMap<>();
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>());
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>());
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>());
        objectTypeToOldResourcesNamesMap.put(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>());

        Map<TrackedObjectType, Set<String>> objectTypeToNewResourcesNamesMap = new HashMap<>();
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>());
        objectTypeToNewResourcesNamesMap.put(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>());

        List<String> cpiObjectNamesHavingMissingReferences = new ArrayList<>();

        for (TrackedObject cpiObjectHavingExternalResources : cpiObjectsHavingExternalResources) {
            // Membership in externalResourcesFromTransport relies on TrackedObject equality, so a
            // child counts as present when it equals one of the selected resource objects.
            List<TrackedObject> referenceResources = trackedObjectSearchService
                .getChildObjects1stLevel(cpiObjectHavingExternalResources.getAgentId(), cpiObjectHavingExternalResources.getId(), cpiObjectHavingExternalResources.getOrganizationId(), batchMode)
                .stream()
                .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()) && !externalResourcesFromTransport.contains(trackedObject))
                .toList();

            if (referenceResources.isEmpty()) {
                continue;
            }

            Map<TrackedObjectType, Set<String>> objectTypeToNamesMap = referenceResources.stream()
                .collect(
                    Collectors.groupingBy(
                        TrackedObject::getObjectType,
                        Collectors.mapping(
                            TrackedObject::getName,
                            Collectors.toSet()
                        )
                    )
                );
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>()));
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>()));
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()));
            objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_IMPORTED_ARCHIVES).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>()));

            // The same children are regrouped by their technical names on the first target
            // landscape item, which the message reports as the names to look for on the target
            // agent.
            objectTypeToNamesMap = referenceResources.stream()
                .collect(
                    Collectors.groupingBy(
                        TrackedObject::getObjectType,
                        Collectors.mapping(
                            trackedObject -> CpiTransportConfigurationUtils.createNewTechnicalName(
                                trackedObject.getName(),
                                landscape.getFirstTargetLandscapeItem(),
                                trackedObject.getObjectType(),
                                landscape
                            ),
                            Collectors.toSet()
                        )
                    )
                );
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.SCRIPT_COLLECTION, new HashSet<>()));
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_MESSAGE_MAPPING, new HashSet<>()));
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_FUNCTION_LIBRARIES, new HashSet<>()));
            objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_IMPORTED_ARCHIVES).addAll(objectTypeToNamesMap.getOrDefault(TrackedObjectType.CPI_IMPORTED_ARCHIVES, new HashSet<>()));

            cpiObjectNamesHavingMissingReferences.add(cpiObjectHavingExternalResources.getName());
        }

        // An empty string, not null, signals that nothing is absent; createCpiOrApiMgmtTransport
        // relies on the blank check for this.
        if (cpiObjectNamesHavingMissingReferences.isEmpty()) {
            return "";
        }

        // %n yields the platform line separator. For iflow F1 lacking script collection S1, the
        // first block shows "Script collections: S1" with the other types empty, the second shows
        // S1's target name, and the message ends with "F1.".
        return String.format(
            "Transport doesn't contain the following external resources.%n" +
                "Script collections: %s%n" +
                " Message mappings: %s%n" +
                " Function libraries: %s%n" +
                " Imported archives: %s%n" +
                "So if target agent doesn't contain the following external resources.%n" +
                "Script collections: %s%n" +
                " Message mappings: %s%n" +
                " Function libraries: %s%n" +
                " Imported archives: %s%n" +
                "Then the following objects won't work after transport:%n" +
                "%s.",
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION), ", "),
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING), ", "),
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES), ", "),
            StringUtils.join(objectTypeToOldResourcesNamesMap.get(TrackedObjectType.CPI_IMPORTED_ARCHIVES), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.SCRIPT_COLLECTION), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_MESSAGE_MAPPING), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_FUNCTION_LIBRARIES), ", "),
            StringUtils.join(objectTypeToNewResourcesNamesMap.get(TrackedObjectType.CPI_IMPORTED_ARCHIVES), ", "),
            StringUtils.join(cpiObjectNamesHavingMissingReferences, ", ")
        );
    }

    /**
     * Builds one line per object whose additional data lists unsupported artifact references, such
     * as "F1 (TYPE) has references that are not supported: type:name, type:name", joined by
     * newlines. Returns an empty string when no object has any.
     */
    private String validateThatTransportDoesNotHaveObjectsWithNotSupportedReferences(List<TrackedObject> cpiObjectsHavingExternalResources) {
        return cpiObjectsHavingExternalResources.stream()
            .filter(cpiObjectHavingExternalResources -> !cpiObjectHavingExternalResources.getDeserializedAdditionalData().getNotSupportedArtifactReferences().isEmpty())
            .map(cpiObjectHavingExternalResources -> String.format(
                "%s (%s) has references that are not supported: %s",
                cpiObjectHavingExternalResources.getName(),
                cpiObjectHavingExternalResources.getObjectType(),
                cpiObjectHavingExternalResources.getDeserializedAdditionalData().getNotSupportedArtifactReferences().stream()
                    .map(reference -> String.format("%s:%s", reference.getType(), reference.getName()))
                    .collect(Collectors.joining(", "))
            ))
            .collect(Collectors.joining("\n"));
    }

    /**
     * Creates, inserts and links a transport whose items come from the request's tracked object
     * ids. All linked tickets must be IN_TRANSPORT, and at least one item must survive the filters
     * in createTransportItems. Items are added after the transport insert, then attached to the
     * returned object so later route steps can iterate them.
     */
    private Transport createAndSaveTransportWithTransportItems(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId
    ) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(createTransportRequest.getTicketIds());
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, false);

        // CollectionUtils.filter keeps only elements matching the predicate, so the list now holds
        // the offending tickets; they are printed with their toString.
        CollectionUtils.filter(tickets, ticket -> !TicketStatus.IN_TRANSPORT.equals(ticket.getStatus()));

        if (CollectionUtils.isNotEmpty(tickets)) {
            throw new ApplicationException(String.format(
                "The following Tickets are not in IN_TRANSPORT status:\n%s.\nSo it's impossible to create Transports",
                StringUtils.join(tickets, ",")
            ));
        }

        Transport transport = createNewTransport(createTransportRequest, landscape, currentUserEmail, organizationId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(createTransportRequest.getTrackedObjectIds());
        List<TransportItem> transportItems = createTransportItems(trackedObjectSearchCriteria, transport, landscape);

        // Items are dropped for disallowed types or for a foreign agent, so a non-empty id list
        // can still yield none; Assert then throws IllegalArgumentException naming the allowed
        // types.
        Assert.notEmpty(transportItems, String.format("At least one Transport Item is required. Check that you've selected at least one object of types %s.", StringUtils.join(TrackedObjectType.getAllowedForTransport(), ", ")));

        insertTransport(transport, landscape, false);

        for (TransportItem transportItem : transportItems) {
            transportDao.addTransportItem(transportItem);
        }

        transport.setTransportItems(transportItems);

        for (String ticketId : createTransportRequest.getTicketIds()) {
            transportDao.addLinkBetweenTransportAndTicket(transport.getId(), ticketId);
        }

        return transport;
    }

    /**
     * Builds an unsaved transport from the request. The default status is CREATED when the
     * landscape requires approval and IN_PROGRESS otherwise. PRO keeps type and external id, plus
     * registry type and swc name under integrated management. CPI keeps registry type and the
     * only-configuration flag and derives status from the first target item, with per-item
     * approval data on non-binary landscapes. Other platforms keep only the registry type.
     */
    private Transport createNewTransport(
        CreateTransportRequest createTransportRequest,
        Landscape landscape,
        String currentUserEmail,
        String organizationId
    ) {
        Transport transport = new Transport();
        transport.setName(createTransportRequest.getName());
        transport.setLandscapeId(landscape.getId());
        transport.setCreationDate(new Date());
        transport.setCreatedBy(currentUserEmail);
        transport.setOrganizationId(organizationId);
        transport.setExportFileId(createTransportRequest.getExportFileId());
        transport.setGroupId(createTransportRequest.getGroupId());
        // Default status only; both CPI branches below overwrite it from the first target item.
        transport.setStatus(landscape.isRequireTransportApproval() ? TransportStatus.CREATED : TransportStatus.IN_PROGRESS);
        transport.setActive(true);
        Transport.AdditionalData deserializedAdditionalData = transport.getDeserializedAdditionalData();
        if (landscape.getPlatform().equals(Platform.PRO)) {
            transport.setTransportType(createTransportRequest.getType());
            transport.setExternalId(createTransportRequest.getExternalId());
            if (landscape.isUseIntegratedTransportManagement()) {
                deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
                deserializedAdditionalData.setSwcName(createTransportRequest.getSwcName());
            }
        } else if (Platform.CPI.equals(landscape.getPlatform()) && !landscape.isBinary()) {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
            fillLandscapeItemIdToLandscapeItemApprovalData(landscape, transport);
            deserializedAdditionalData.setImportOnlyIFlowConfiguration(createTransportRequest.isImportOnlyIFlowConfiguration());
        } else if (Platform.CPI.equals(landscape.getPlatform())) {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
            deserializedAdditionalData.setImportOnlyIFlowConfiguration(createTransportRequest.isImportOnlyIFlowConfiguration());

            // Index 1 is the first target; on binary CPI landscapes only its approval flag decides
            // the status.
            LandscapeItem secondLandscapeItem = landscape.getLandscapeItems().get(1);
            transport.setStatus(
                secondLandscapeItem.isRequireApproval()
                    ? TransportStatus.CREATED
                    : TransportStatus.IN_PROGRESS
            );
        } else {
            deserializedAdditionalData.setRegistryType(createTransportRequest.getRegistryType());
        }

        // Serializes once after every branch, so all additional data set above is written into the
        // transport before it is inserted.
        transport.serializeAdditionalData();
        return transport;
    }

    /**
     * Records WAITING_FOR_APPROVAL approval data for every landscape item that requires approval,
     * the source included when it is flagged, and sets the status from the first target. For DEV
     * without approval, QA with and PROD with, the map holds QA and PROD and the status is
     * CREATED; if QA does not require approval the status is IN_PROGRESS even though PROD still
     * does.
     */
    private void fillLandscapeItemIdToLandscapeItemApprovalData(Landscape landscape, Transport transport) {
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();

        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            if (!landscapeItem.isRequireApproval()) {
                continue;
            }
            LandscapeItemApprovalData landscapeItemApprovalData = new LandscapeItemApprovalData();
            landscapeItemApprovalData.setLandscapeItemId(landscapeItem.getId());
            landscapeItemApprovalData.setLandscapeItemStatus(LandscapeItemStatus.WAITING_FOR_APPROVAL);
            landscapeItemIdToLandscapeItemApprovalData.put(landscapeItem.getId(), landscapeItemApprovalData);
        }

        transport.getDeserializedAdditionalData().setLandscapeItemIdToLandscapeItemApprovalData(landscapeItemIdToLandscapeItemApprovalData);

        LandscapeItem secondLandscapeItem = landscape.getLandscapeItems().get(1);
        transport.setStatus(
            secondLandscapeItem.isRequireApproval()
                ? TransportStatus.CREATED
                : TransportStatus.IN_PROGRESS
        );
    }

    /**
     * Turns each found tracked object into a chain of items: a source item on landscape item 0,
     * then one target item for each further landscape item, each pointing to the one before it.
     * With three landscape items and two accepted objects the result has six items, for object A
     * being S(DEV), T1(QA, prev S) and T2(PROD, prev T1). Rejected objects are only logged.
     */
    private List<TransportItem> createTransportItems(
        TrackedObjectSearchCriteria trackedObjectSearchCriteria,
        Transport transport,
        Landscape landscape
    ) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        List<TransportItem> transportItems = new ArrayList<>();

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        for (TrackedObject trackedObject : trackedObjects) {
            if (!trackedObject.getObjectType().allowedForTransport()) {
                log.warn("Object Type {} is not allowed for Transport creation", trackedObject.getObjectType());
                continue;
            }
            // Objects tracked on another agent cannot be the source for this landscape, so they
            // are left out rather than failing the whole request.
            if (!trackedObject.getAgentId().equals(sourceLandscapeItem.getAgentId())) {
                log.warn("Source Tracked Object must have agentId which is equal to source Landscape Item's agentId: {} != {}", trackedObject.getAgentId(), sourceLandscapeItem.getAgentId());
                continue;
            }

            TransportItem sourceTransportItem = createSourceTransportItem(transport, landscape, sourceLandscapeItem, trackedObject);
            transportItems.add(sourceTransportItem);

            // Every target item points to its source, while the previous-item id moves along the
            // chain one landscape item at a time.
            String prevTransportItemId = sourceTransportItem.getId();

            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);

                TransportItem transportItem = createTargetTransportItem(transport, landscape, sourceTransportItem, prevTransportItemId, currentLandscapeItem);

                prevTransportItemId = transportItem.getId();
                transportItems.add(transportItem);
            }
        }

        return transportItems;
    }

    /**
     * Same chain construction as the tracked-object overload, except each source item carries the
     * XI reference metadata instead of a tracked object, and type and agent come from the
     * metadata.
     */
    private List<TransportItem> createTransportItems(
        List<XiReferenceMetadata> xiReferenceMetadataList,
        Transport transport,
        Landscape landscape
    ) {
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        LandscapeItem sourceLandscapeItem = landscapeItems.get(0);

        List<TransportItem> transportItems = new ArrayList<>();

        for (XiReferenceMetadata xiReferenceMetadata : xiReferenceMetadataList) {
            if (!xiReferenceMetadata.getTrackedObjectType().allowedForTransport()) {
                log.warn("Object Type {} is not allowed for Transport creation", xiReferenceMetadata.getTrackedObjectType());
                continue;
            }
            if (!xiReferenceMetadata.getAgentId().equals(sourceLandscapeItem.getAgentId())) {
                log.warn("Source Tracked Object must have agentId which is equal to source Landscape Item's agentId: {} != {}", xiReferenceMetadata.getAgentId(), sourceLandscapeItem.getAgentId());
                continue;
            }

            TransportItem sourceTransportItem = createSourceTransportItem(transport, landscape, sourceLandscapeItem, xiReferenceMetadata);
            transportItems.add(sourceTransportItem);

            String prevTransportItemId = sourceTransportItem.getId();

            for (int i = 1; i < landscapeItems.size(); i++) {
                LandscapeItem currentLandscapeItem = landscapeItems.get(i);

                TransportItem transportItem = createTargetTransportItem(transport, landscape, sourceTransportItem, prevTransportItemId, currentLandscapeItem);

                prevTransportItemId = transportItem.getId();
                transportItems.add(transportItem);
            }
        }

        return transportItems;
    }

    /**
     * Marks whether the object's type may carry a transport configuration, which
     * saveTransportConfigurationsForObjectVersionsInTransport reads later, and keeps the
     * TrackedObject on the item for buildAndSaveAgreementsArchive and migratePasswordsIfPossible.
     */
    private TransportItem createSourceTransportItem(Transport transport, Landscape landscape, LandscapeItem sourceLandscapeItem, TrackedObject trackedObject) {
        TransportItem sourceTransportItem = createSourceTransportItemAndSetCommonFields(transport, landscape, sourceLandscapeItem);
        sourceTransportItem.getDeserializedAdditionalData().setCanHaveTransportConfiguration(TrackedObjectType.getAllowedForTransportConfiguration().contains(trackedObject.getObjectType()));

        sourceTransportItem.setTrackedObjectId(trackedObject.getId());
        sourceTransportItem.setTrackedObject(trackedObject);

        sourceTransportItem.serializeAdditionalData();
        return sourceTransportItem;
    }

    /**
     * Items built from metadata get no tracked object id or object, only the metadata in their
     * additional data; migratePasswordsIfPossible logs that metadata when it meets such an item.
     */
    private TransportItem createSourceTransportItem(Transport transport, Landscape landscape, LandscapeItem sourceLandscapeItem, XiReferenceMetadata xiReferenceMetadata) {
        TransportItem sourceTransportItem = createSourceTransportItemAndSetCommonFields(transport, landscape, sourceLandscapeItem);
        sourceTransportItem.getDeserializedAdditionalData().setCanHaveTransportConfiguration(TrackedObjectType.getAllowedForTransportConfiguration().contains(xiReferenceMetadata.getTrackedObjectType()));

        sourceTransportItem.getDeserializedAdditionalData().setXiReferenceMetadata(xiReferenceMetadata);

        sourceTransportItem.serializeAdditionalData();
        return sourceTransportItem;
    }

    /**
     * Fills the fields shared by both source-item overloads. The only-configuration flag is copied
     * from the transport's deserialized additional data, so createNewTransport must already have
     * set it. Serialization is left to the callers, which change the additional data further.
     */
    private TransportItem createSourceTransportItemAndSetCommonFields(Transport transport, Landscape landscape, LandscapeItem sourceLandscapeItem) {
        TransportItem sourceTransportItem = new TransportItem();
        sourceTransportItem.setTransportId(transport.getId());
        sourceTransportItem.setLandscapeItemId(sourceLandscapeItem.getId());
        sourceTransportItem.setStatus(TransportItemStatus.SOURCE);
        sourceTransportItem.setSourceTransportItem(true);
        sourceTransportItem.getDeserializedAdditionalData().setProTransportWithExternalTransportManagement(Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement());
        sourceTransportItem.getDeserializedAdditionalData().setImportOnlyIFlowConfiguration(transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration());
        return sourceTransportItem;
    }

    /**
     * Target items start as NOT_IMPORTED_YET and reference both the source item and the previous
     * item in the chain; skipImport later switches the items of one landscape item to SKIPPED.
     */
    private TransportItem createTargetTransportItem(
        Transport transport,
        Landscape landscape,
        TransportItem sourceTransportItem,
        String prevTransportItemId,
        LandscapeItem currentLandscapeItem
    ) {
        TransportItem transportItem = new TransportItem();
        transportItem.setTransportId(transport.getId());
        transportItem.setLandscapeItemId(currentLandscapeItem.getId());
        transportItem.setStatus(TransportItemStatus.NOT_IMPORTED_YET);
        transportItem.setSourceTransportItemId(sourceTransportItem.getId());
        transportItem.setSourceTransportItem(false);
        transportItem.setPrevTransportItemId(prevTransportItemId);
        transportItem.getDeserializedAdditionalData().setProTransportWithExternalTransportManagement(Platform.PRO.equals(landscape.getPlatform()) && !landscape.isUseIntegratedTransportManagement());
        transportItem.serializeAdditionalData();
        return transportItem;
    }

    /**
     * Builds a synchronization request for one agent, filtered for its platform. The event headers
     * route the finished event to the seda endpoint that resumes transport creation and carry the
     * creation request id that processSynchronizationResult reads back. PRO agents follow the
     * organization's setting for skipping data types, and the synchronization id is added to the
     * result's related requests.
     */
    private CttSynchronizationRequest prepareCttSynchronizationRequestForAgent(String requestId, CreateTransportResult createTransportResult, Agent agent, boolean batchMode) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestWithRegistriesAndTypesFilterForPlatform(agent.getPlatform());
        synchronizationRequest.setAgentId(agent.getId());

        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), "seda:performTransportCreationAgainAfterSynchronization?purgeWhenStopping=true");
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.CREATE_TRANSPORT_REQUEST_ID.name(), requestId);

        if (Platform.PRO.equals(agent.getPlatform())) {
            synchronizationRequest.setSkipSynchronizationOfDataTypes(
                propertyDao.isSkipSynchronizationOfDataTypesByDefault(createTransportResult.getOrganizationId(), batchMode)
            );
        }

        createTransportResult.getRelatedSynchronizationRequests().add(synchronizationRequest.getSynchronizationId());
        return synchronizationRequest;
    }

    /**
     * Assigns the technical id and inserts the transport while holding a Hazelcast lock keyed by
     * organization, so concurrent creations in one organization cannot read the same maximum
     * number. Waiting for the lock is bounded to five minutes, and the two messages describe a
     * failed acquisition and an interruption. The webhook and progress events are published after
     * the insert, still inside the callback.
     */
    private void insertTransport(Transport transport, Landscape landscape, boolean batchMode) {
        IMap<String, Object> operationLocks = hazelcastInstance.getMap("operationLocks");

        String keyToLock = String.format("maxTransportNumber-%s", transport.getOrganizationId());
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            operationLocks,
            keyToLock,
            (elem, synchronizedMap) -> {
                // The lock is held again until the surrounding transaction completes, so the
                // inserted number is committed before another caller reads the maximum.
                HazelcastUtils.keepLockedUntilTransactionCompletes(operationLocks, keyToLock);
                transport.setTechnicalTransportId(calculateTransportTechnicalId(landscape, transport.getGroupId()));
                transportDao.insert(transport);

                // Published only once the insert has returned, so listeners receive the id of a
                // stored transport.
                applicationEventPublisher.publishEvent(new WebhookTransportEvent(WebhookEventType.TRANSPORT_CREATED, transport.getOrganizationId(), transport.getCreatedBy(), transport.getId()));
                organizationProgressNotifier.publishTransportCreatedOrganizationProgressEvent(transport, batchMode);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock while getting max transport number for organization %s", transport.getOrganizationId()),
            String.format("Interrupted exception occurred while getting max transport number for organization %s", transport.getOrganizationId())
        );
    }

    /**
     * On composite landscapes with the locked version workflow, every transport of a group shares
     * one number across the composite's landscapes. If two landscapes share a prefix, for example
     * "A-", "B-" and "A-", the set has 2 entries for 3 landscapes and the single-landscape
     * numbering is used. Otherwise a number already used in the group is reused, and failing that
     * the next number is one above the highest across all prefixes.
     */
    private String calculateTransportTechnicalId(Landscape landscape, String transportGroupId) {
        if (landscape.isCompositeWithLockedVersionWorkflow()) {
            List<Landscape> landscapesFromCompositeLandscape = landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(landscape.getOrganizationId())
                    .compositeLandscapeIds(List.of(landscape.getCompositeLandscapeId()))
                    .build()
            );
            Set<String> uniqueTransportPrefixesFromCompositeLandscape = landscapesFromCompositeLandscape.stream()
                .map(this::resolvePrefixForTransport)
                .collect(Collectors.toSet());

            if (uniqueTransportPrefixesFromCompositeLandscape.size() != landscapesFromCompositeLandscape.size()) {
                log.debug("Count of unique transport prefixes is less then count of landscapes in composite landscape. " +
                    "Transport technical id will be calculated in default way.");
                return calculateTransportTechnicalIdForSingleLandscape(landscape);
            }

            String transportTechnicalIdPrefix = resolvePrefixForTransport(landscape);

            // reuse the number of an existing transport from the same group
            String technicalTransportIdFromSameGroup = transportDao.searchByCriteria(
                    TransportSearchCriteria.builder(landscape.getOrganizationId())
                        .groupId(transportGroupId)
                        .build()
                ).stream()
                .findFirst()
                .map(Transport::getTechnicalTransportId)
                .orElse(null);
            if (technicalTransportIdFromSameGroup != null) {
                log.debug("Reusing the transport number from another transport in the group");
                // Takes the text after the last separator; a group id "B-17" gives 17 and then
                // "A-17" for prefix "A-". Text that is not an integer raises
                // NumberFormatException.
                int transportNumber = Integer.parseInt(
                    StringUtils.substringAfterLast(technicalTransportIdFromSameGroup, TRANSPORT_PREFIX_SEPARATOR)
                );
                return "%s%s".formatted(transportTechnicalIdPrefix, transportNumber);
            }

            // For prefixes "A-" with maximum 5 and "B-" with maximum 9, this returns 10, giving
            // "A-10".
            Integer maxTransportNumber = findMaxTransportNumberByPrefixes(uniqueTransportPrefixesFromCompositeLandscape, landscape.getOrganizationId());

            return "%s%s".formatted(transportTechnicalIdPrefix, maxTransportNumber);
        } else {
            return calculateTransportTechnicalIdForSingleLandscape(landscape);
        }
    }

    /**
     * Numbers per prefix: with "TR-" and a highest existing number of 41 the result is "TR-42",
     * and with no transport under the prefix it is "TR-1".
     */
    private String calculateTransportTechnicalIdForSingleLandscape(Landscape landscape) {
        String transportTechnicalIdPrefix = resolvePrefixForTransport(landscape);

        Integer maxTransportNumber = findMaxTransportNumberByPrefix(transportTechnicalIdPrefix, landscape.getOrganizationId());
        maxTransportNumber = maxTransportNumber + 1;
        return "%s%s".formatted(transportTechnicalIdPrefix, maxTransportNumber);
    }

    /**
     * Returns one more than the highest number found under any of the prefixes; an empty set gives
     * 1.
     */
    private int findMaxTransportNumberByPrefixes(Set<String> uniqueTransportPrefixesFromCompositeLandscape, String organizationId) {
        int maxTransportNumber = 0;
        for (String transportTechnicalIdPrefix : uniqueTransportPrefixesFromCompositeLandscape) {
            int maxTransportNumberForCurrentPrefix = findMaxTransportNumberByPrefix(transportTechnicalIdPrefix, organizationId);
            if (maxTransportNumberForCurrentPrefix > maxTransportNumber) {
                maxTransportNumber = maxTransportNumberForCurrentPrefix;
            }
        }
        maxTransportNumber++;
        return maxTransportNumber;
    }

    /**
     * The DAO receives the prefix and its length plus one, 4 for "TR-". A null result, when no
     * transport matches, becomes 0, so callers can always add one.
     */
    private int findMaxTransportNumberByPrefix(String transportTechnicalIdPrefix, String organizationId) {
        Integer maxTransportNumber = transportDao.getMaxTransportNumberByOrganizationIdAndPrefix(
            organizationId,
            transportTechnicalIdPrefix,
            transportTechnicalIdPrefix.length() + 1
        );
        if (maxTransportNumber == null) {
            maxTransportNumber = 0;
        }
        return maxTransportNumber;
    }

    /**
     * A landscape's own non-blank transport prefix wins over the configured default, and the
     * separator is always appended: default "TR" with landscape prefix "QA" gives "QA-".
     */
    private String resolvePrefixForTransport(Landscape mainLandscape) {
        String prefixToUse = transportIdPrefix;
        if (StringUtils.isNotBlank(mainLandscape.getDeserializedAdditionalData().getTransportPrefix())) {
            prefixToUse = mainLandscape.getDeserializedAdditionalData().getTransportPrefix();
        }
        return "%s%s".formatted(prefixToUse, TRANSPORT_PREFIX_SEPARATOR);
    }

    /**
     * Only parameters whose metadata marks them as passwords are touched. The open value for the
     * source item's landscape item must exist; null throws, a blank value leaves the stored values
     * as they are, and a non-blank one is encrypted once and written for every landscape item key.
     * In both non-throwing cases inheritFromTarget is cleared.
     */
    private void replacePasswordsIfPossible(TransportItem sourceTransportItem, TransportConfigurationParameterData transportConfigurationParameterData) {
        // The cast requires ProChannelTransportConfigurationParameterMetadata, which holds for
        // parameters of the ProChannelTransportConfigurationData used by
        // migratePasswordsIfPossible.
        ProChannelTransportConfigurationParameterMetadata transportConfigurationParameterMetadata = (ProChannelTransportConfigurationParameterMetadata) transportConfigurationParameterData.getTransportConfigurationParameterMetadata();

        if (!transportConfigurationParameterMetadata.isPassword()) {
            return;
        }

        String passwordInOpenFormat = transportConfigurationParameterData.getLandscapeItemIdToEncryptedValueInOpenFormat().get(sourceTransportItem.getLandscapeItemId());

        if (passwordInOpenFormat == null) {
            throw new ApplicationException("Cannot retrieve passwords in open format");
        }

        if (StringUtils.isNotBlank(passwordInOpenFormat)) {
            String encryptedPassword = GarravanCipher.create().encrypt(passwordInOpenFormat);

            // put only replaces values of keys that already exist, so writing during iteration
            // over the key set does not change the map's structure. For keys DEV, QA and PROD all
            // three receive the same encrypted value.
            for (String landscapeItemId : transportConfigurationParameterData.getLandscapeItemIdToValue().keySet()) {
                transportConfigurationParameterData.getLandscapeItemIdToValue().put(landscapeItemId, encryptedPassword);
            }
        }

        transportConfigurationParameterMetadata.setInheritFromTarget(false);
    }
}
