/*
 * Builds semicolon-separated CSV reports as UTF-8 byte arrays from data loaded through the
 * application's search services and DAOs. Most public export methods first adjust the caller's
 * filter in place, usually by setting its paging counters to 0. They then load the records and
 * attach related data such as agents, landscapes, tickets or tags before passing the list to a
 * private buildCsvReportFor... method. Each builder writes the separator hint line and a header,
 * then asks a get...ValuesForCsvReport helper for each row's cells and joins them with ';'. Header
 * titles and helper cells must stay in the same order. No state is kept between calls apart from
 * the injected services and the constants.
 */
package com.garravan.irt.service.report;

import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.tpm.entity.CommunicationChannelTemplateMetadata;
import com.garravan.integration.tpm.entity.MagMetadata;
import com.garravan.integration.tpm.entity.MigMetadata;
import com.garravan.irt.changetracking.CttTrackedObjectsSearchResultHandler;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.license.LicenseValidationResult;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.response.GetTestSuitesByFilterResponse;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.testingtool.dto.GetIntegrationObjectsByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.GetTestCasesByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunResultsByFilterResponse;
import com.garravan.irt.common.model.testingtool.dto.GetTestRunsByFilterResponse;
import com.garravan.irt.common.model.transport.LandscapeItemApprovalData;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportApprovalData;
import com.garravan.irt.common.model.transport.TransportApprovalStatus;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.CompositeLandscapeSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.TestRunResultSearchService;
import com.garravan.irt.dao.service.TestRunSearchService;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.dao.service.TestingTemplateSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.TrackedObjectExtendedInfo;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.transportconfiguration.pi.dto.TransportChangesOverviewResult;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;
import com.garravan.irt.monitoring.service.MonitoredMessageService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.b2b.BusinessEntityService;
import com.garravan.irt.service.b2b.dto.BusinessEntity;
import com.garravan.irt.service.iflowsearchcontent.application.IflowContentSearchService;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.dto.BpmnSearchRequest;
import com.garravan.irt.service.supporttool.MessageMonitorFilterService;
import com.garravan.irt.testing.integrationobject.TestConfigurationUtils;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testsuite.report.TestSuitesCsvReportBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CsvReportService {

    /**
     * Every report begins with this line, because spreadsheet programs such as Excel read a
     * leading sep= line as the column separator and then split the ';'-joined cells into columns.
     * The newline is part of the constant, so builders can append the header straight after it.
     */
    public static final String DEFAULT_CSV_SEPARATOR = "sep=;\n";
    /**
     * These titles carry their own trailing ';' so the composite landscape overview can append
     * them back to back. The source block and every target block add the same five, in this order.
     */
    public static final String DEPLOYED_BY = "Deployed by;";
    public static final String DEPLOYED_AT = "Deployed at;";
    public static final String UNDEPLOYED_BY = "Undeployed by;";
    public static final String UNDEPLOYED_AT = "Undeployed at;";
    public static final String RUNTIME_STATUS = "Runtime status;";
    /**
     * FastDateFormat is thread-safe, so this one shared instance serves concurrent exports. Every
     * date cell that goes through formatDate gets this day/month/year layout with a 24-hour clock
     * and seconds.
     */
    public static final FastDateFormat STANDARD_DATE_FORMAT = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");

    /**
     * Titles for the version-collision column.
     * getTitleForCompositeLandscapeOverviewVersionCollision picks the first for API management
     * landscapes and the second for all other platforms. Both end in ';' so they can be appended
     * directly.
     */
    private static final String NOT_DEPLOYED_CHANGES = "Contains changes that haven't deployed yet;";
    private static final String DIFFERENCE_BETWEEN_DESIGN_AND_RUNTIME_VERSION = "Design version different than deployed version;";
    /**
     * Cell texts written by createVersionCollisionIdentifierIfCriteriaAreApplicable and the
     * deployment columns. n/a marks a cell whose tracked object, additional data or specific value
     * is absent.
     */
    private static final String CSV_YES_VALUE = "yes";
    private final static String CSV_NOT_APPLICABLE = "n/a";
    private static final String CSV_NO_VALUE = "no";

    /**
     * Used by both test case exports; each test case then costs one extra comparison-settings
     * lookup through sharedConfigService.
     */
    private final TestCaseSearchService testCaseSearchService;

    /**
     * Serves exportTestRuns and also loads the single run whose platform picks the layout in
     * exportTestRunResults.
     */
    private final TestRunSearchService testRunSearchService;

    private final TestRunResultSearchService testRunResultSearchService;

    private final TestingTemplateSearchService testingTemplateSearchService;

    /**
     * Supplies test suite runs for the suite-run export and the test runs of the latest or a given
     * suite run.
     */
    private final TestingTemplateRunSearchService testingTemplateRunSearchService;

    /**
     * Resolves the comparison settings that fill the last two cells of each test case row.
     */
    private final SharedConfigService sharedConfigService;

    /**
     * Source of the last tracked objects of an agent when the tracked object export has no
     * embedding query.
     */
    private final CttTrackedObjectsSearchResultHandler cttTrackedObjectsSearchResultHandler;

    /**
     * Attaches tags to the exported tracked objects after their agent and tickets are set.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    private final TicketSearchService ticketSearchService;

    /**
     * Loads the tracked objects attached to a ticket, used only when the ticket export includes
     * object details.
     */
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;

    private final TransportSearchService transportSearchService;

    /**
     * Sets agents on landscape items so transport rows can use the items' agent-related data.
     */
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    /**
     * Attaches tracked objects to transport items, which supply the Source Object and Target
     * Object names.
     */
    private final TransportModelInitializationService transportModelInitializationService;

    private final MonitoredMessageService monitoredMessageService;

    /**
     * Loads the message processing logs for the export, scoped to the current organization and
     * user.
     */
    private final MessageMonitorFilterService messageMonitorFilterService;

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Computes the rows of the composite landscape overview, one item per object across the
     * landscapes.
     */
    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;

    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;

    private final BusinessEntityService businessEntityService;

    private final IntegrationObjectSearchService integrationObjectSearchService;

    private final TestingTemplateDao testingTemplateDao;

    private final AgentDao agentDao;

    private final LandscapeDao landscapeDao;

    /**
     * Provides both the organization-wide ticket list for tracked object exports and the
     * per-ticket relations and links.
     */
    private final TicketDao ticketDao;

    /**
     * Provides the organization id and current user for the message processing log export, which
     * receives neither as a parameter.
     */
    private final UserSearchService userSearchService;

    /**
     * Its documentation-license check decides whether the composite landscape overview is cut off
     * after ten rows.
     */
    private final LicenseService licenseService;

    /**
     * Used instead of the last-objects lookup when a tracked object export carries an embedding
     * search query.
     */
    private final IflowContentSearchService iflowContentSearchService;

    /**
     * Null dates return null instead of throwing. StringUtils.join renders a null element as an
     * empty string, so a missing date becomes a blank cell in every report.
     */
    public static String formatDate(Date creationDate) {
        if (creationDate == null) {
            return null;
        }
        return STANDARD_DATE_FORMAT.format(creationDate);
    }

    /**
     * Wraps the value in double quotes so that separators inside it don't split the CSV column.
     */
    public static String wrapValueByDoubleQuotesIfNeeds(String value, boolean wrap) {
        // A null value stays null and therefore becomes a blank cell. An empty string, by
        // contrast, is wrapped into a pair of quotes, so an object with no tickets shows "" in its
        // Tickets cell.
        if (value == null) {
            return null;
        }

        // With wrap=true a joined list such as A, B becomes "A, B" in quotes. With wrap=false the
        // value is returned unchanged. Every call in this class passes true.
        return wrap ? ("\"" + value + "\"") : value;
    }

    /**
     * Exports the tracked objects of one agent, using the column layout of that agent's platform.
     * Each object gets its agent, its linked tickets and its tags before the rows are built.
     */
    public byte[] exportTrackedObjects(CttObjectSearchRequest cttObjectSearchRequest, String organizationId) {
        log.debug("#exportTrackedObjects(CttObjectSearchRequest cttObjectSearchRequest, String organizationId): {}, {}", cttObjectSearchRequest, organizationId);
        boolean batchMode = false;
        // The agent is searched with organization-scoped criteria, so an agent id that the
        // organization does not own finds nothing. In that case the export stops with
        // IllegalArgumentException before any object search runs. If several agents match, only
        // the first is used.
        Agent agent = agentDao.searchByCriteria(
                AgentSearchCriteria.builder(organizationId)
                        .agentIds(Collections.singletonList(cttObjectSearchRequest.getAgentId()))
                        .build(), batchMode
        )
                .stream()
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException(
                                String.format("Agent with id %s wasn't found", cttObjectSearchRequest.getAgentId())
                        )
                );

        CttTrackedObjectsSearchResult trackedObjectsLookupResult;
        // A non-blank embedding query switches to content search, which also receives the
        // request's page size. A blank or null query falls back to the last-objects lookup of the
        // change tracking handler.
        if (StringUtils.isNotBlank(cttObjectSearchRequest.getEmbeddingSearchQuery())) {
            trackedObjectsLookupResult = iflowContentSearchService.searchTrackedObjects(
                    new BpmnSearchRequest(cttObjectSearchRequest.getEmbeddingSearchQuery(), cttObjectSearchRequest.getCountOfObjectsOnPage()),
                    agent.getId(),
                    organizationId,
                    batchMode);
        } else {
            // This changes the caller's request object, so its page size stays 0 after the export.
            // The embedding branch above never sees this change because the branches are
            // exclusive.
            cttObjectSearchRequest.setCountOfObjectsOnPage(0);
            trackedObjectsLookupResult = cttTrackedObjectsSearchResultHandler.getLastObjects(cttObjectSearchRequest.getAgentId(), cttObjectSearchRequest, organizationId, batchMode);
        }

        // All tickets of the organization are loaded once and indexed by id, so the link loop
        // below needs a map lookup instead of one ticket query per link. Collectors.toMap throws
        // IllegalStateException if two tickets share an id.
        Map<String, Ticket> ticketsMap = ticketDao.searchByCriteria(
                        TicketSearchCriteria.builder(organizationId).build(), batchMode
                ).stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // peek runs its action as each element flows into toList, and collect always drains the
        // stream. So every object has its agent and tickets set before tags are initialised and
        // rows are built.
        List<TrackedObject> trackedObjects = trackedObjectsLookupResult.getTrackedObjects()
                .stream()
                .peek(
                        trackedObject -> {
                            trackedObject.setAgent(agent);
                            // Links are queried only when the object's ticket counter is positive,
                            // which saves one DAO call for each object without tickets. An object
                            // with a count of 0 keeps its ticket list as loaded.
                            if (trackedObject.getTicketsCount() > 0) {
                                List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(
                                        trackedObject.getId(), batchMode
                                );
                                for (TicketToTrackedObjectLink ticketToTrackedObjectLink : ticketToTrackedObjectLinks) {
                                    // Each link adds one entry, so two links to the same ticket
                                    // add it twice. getTrackedObjectValuesForCsvReport later drops
                                    // such repeats with distinct().
                                    trackedObject.getTickets().add(ticketsMap.get(ticketToTrackedObjectLink.getTicketId()));
                                }
                            }
                        }
                )
                .collect(Collectors.toList());

        // Tags are set for the whole list in one call once tickets are attached. The Tags column
        // of every row reads them.
        trackedObjectModelInitializationService.initTags(trackedObjects, organizationId, batchMode);

        // The agent's platform selects both the header text and which optional cells each row
        // contains.
        return buildCsvReportForTrackedObjects(
                trackedObjects,
                agent.getPlatform()
        );
    }

    /**
     * Exports monitored messages in a layout chosen by the agent's platform. Only PRO and CPI are
     * handled; any other platform throws IllegalArgumentException, and it does so after the
     * message search has already run.
     */
    public byte[] exportMonitoredMessages(MonitoredMessageFilter monitoredMessageFilter) {
        log.debug("#exportMonitoredMessages(MonitoredMessageFilter monitoredMessageFilter): {}", monitoredMessageFilter);
        boolean batchMode = false;
        // Both paging counters of the caller's filter are set to 0 before the search, and the
        // filter keeps these values after the call returns.
        monitoredMessageFilter.setCountOfObjectsOnPage(0);
        monitoredMessageFilter.setCountOfSkippedObjects(0);

        GetMonitoredMessagesByFilterResponse response = monitoredMessageService.getMonitoredMessagesByFilter(monitoredMessageFilter);

        // The agent is only read to choose the layout. The chosen builder then casts every
        // message's metadata to that platform's metadata type.
        Agent agent = agentDao.getByIdAndOrganizationId(monitoredMessageFilter.getAgentId(), monitoredMessageFilter.getOrganizationId(), batchMode);

        if (Platform.PRO.equals(agent.getPlatform())) {
            return buildCsvReportForProMonitoredMessages(response.getMonitoredMessages());
        } else if (Platform.CPI.equals(agent.getPlatform())) {
            return buildCsvReportForCpiMonitoredMessages(response.getMonitoredMessages());
        } else {
            throw new IllegalArgumentException(String.format("Platform %s is not supported by CSV exporting.", agent.getPlatform()));
        }
    }

    /**
     * Exports tickets sorted newest first by creation date. When skipAttachedObjectsInformation is
     * false, each attached tracked object gets its own row that repeats the ticket's columns. When
     * it is true, each ticket is one row ending in its tags.
     */
    public byte[] exportTickets(TicketFilter ticketFilter, boolean skipAttachedObjectsInformation) {
        log.debug("#exportTickets(TicketFilter ticketFilter,boolean skipAttachedObjectsInformation): {}, {}", ticketFilter, skipAttachedObjectsInformation);
        boolean batchMode = false;
        // Landscapes and agents of the organization are each loaded once and indexed by id. The
        // ticket loop can then fill three landscape references per ticket, and the agent of each
        // attached object, without extra queries. Duplicate ids would make toMap throw
        // IllegalStateException.
        Map<String, Landscape> landscapesMap = landscapeDao.searchByCriteria(
                        LandscapeSearchCriteria.builder(ticketFilter.getOrganizationId()).build(), batchMode
                ).stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        Map<String, Agent> agentsMap = agentDao.searchByCriteria(
                        AgentSearchCriteria.builder(ticketFilter.getOrganizationId()).build(), batchMode
                ).stream()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // These settings change the caller's filter: the paging counters go to 0, and the search
        // is asked to load the last testing template run and the releases. The Release column
        // reads ticket.getRelease().
        ticketFilter.setCountOfObjectsOnPage(0);
        ticketFilter.setCountOfSkippedObjects(0);
        ticketFilter.setInitLastTestingTemplateRun(true);
        // tags are only reported when attached objects are skipped
        ticketFilter.setInitTags(skipAttachedObjectsInformation);
        ticketFilter.setInitReleases(true);

        GetTicketsByFilterResponse ticketsLookupResult = ticketSearchService.getTicketsByFilter(ticketFilter);

        // Starts with the found tickets keyed by id and grows as related tickets outside the
        // result are fetched. A ticket referenced by several relations is therefore loaded at most
        // once.
        Map<String, Ticket> ticketsMap = ticketsLookupResult.getTickets().stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        List<Ticket> tickets = ticketsLookupResult.getTickets().stream()
                .peek(ticket -> {
                    // Each landscape id is resolved through the preloaded map; an id missing from
                    // the map leaves that landscape reference null.
                    if (ticket.getSourceLandscapeId() != null) {
                        ticket.setSourceLandscape(landscapesMap.get(ticket.getSourceLandscapeId()));
                    }
                    if (ticket.getTargetLandscapeId() != null) {
                        ticket.setTargetLandscape(landscapesMap.get(ticket.getTargetLandscapeId()));
                    }
                    if (ticket.getMigrationLandscapeId() != null) {
                        ticket.setMigrationLandscape(landscapesMap.get(ticket.getMigrationLandscapeId()));
                    }

                    // Relations are read per exported ticket, which costs one DAO call for each
                    // ticket in the result.
                    List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticket.getId(), batchMode);

                    for (TicketRelation ticketRelation : ticketRelations) {
                        // A related ticket missing from the map is fetched within the exporting
                        // ticket's organization and cached. Both ends of the relation are then set
                        // from the map, so the two checks must run before the two setters below.
                        if (!ticketsMap.containsKey(ticketRelation.getFirstTicketId())) {
                            ticketsMap.put(ticketRelation.getFirstTicketId(), ticketDao.getByIdAndOrganizationId(ticketRelation.getFirstTicketId(), ticket.getOrganizationId(), batchMode));
                        }
                        if (!ticketsMap.containsKey(ticketRelation.getSecondTicketId())) {
                            ticketsMap.put(ticketRelation.getSecondTicketId(), ticketDao.getByIdAndOrganizationId(ticketRelation.getSecondTicketId(), ticket.getOrganizationId(), batchMode));
                        }
                        ticketRelation.setFirstTicket(ticketsMap.get(ticketRelation.getFirstTicketId()));
                        ticketRelation.setSecondTicket(ticketsMap.get(ticketRelation.getSecondTicketId()));
                    }
                    ticket.setTicketRelations(ticketRelations);

                    // Attached objects are loaded only in detailed mode, with one call per ticket.
                    // Their agents come from the preloaded map, and getTicketValuesForCsvReport
                    // reads getAgent().getSystemId() on each of them.
                    if (!skipAttachedObjectsInformation) {
                        ticket.setCttProObjects(ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), ticket.getOrganizationId(), batchMode));
                        for (TrackedObject attachedTrackedObject : ticket.getCttProObjects()) {
                            attachedTrackedObject.setAgent(agentsMap.get(attachedTrackedObject.getAgentId()));
                        }
                    }
                })
                .sorted(Comparator.comparing(Ticket::getCreationDate, Comparator.reverseOrder()))
                .collect(Collectors.toList());

        return buildCsvReportForTickets(tickets, skipAttachedObjectsInformation);
    }

    /**
     * Exports every transport of the organization. When addTransportItemsToReport is true, each
     * transport is expanded into one row per source/target transport item pair.
     */
    public byte[] exportTransports(String organizationId, boolean addTransportItemsToReport) {
        log.debug("#exportTransports(String organizationId, boolean addTransportItemsToReport): {}, {}", organizationId, addTransportItemsToReport);
        boolean batchMode = false;
        List<Transport> transportsToExport = new ArrayList<>();
        List<Transport> transports = transportSearchService.searchByCriteria(organizationId);

        // PRO CTS root transports are followed by their child transports, so the children get rows
        // of their own. Every other transport contributes only itself.
        for (Transport transport : transports) {
            transportsToExport.add(transport);
            if (Platform.PRO.equals(transport.getLandscape().getPlatform()) && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
                transportsToExport.addAll(transport.getCtsChildTransports());
            }
        }
        // The sort runs after expansion, so roots and children are ordered together by creation
        // date, newest first. A child therefore does not necessarily sit next to its root.
        transportsToExport.sort(Comparator.comparing(Transport::getCreationDate, Comparator.reverseOrder()));

        // Items of all exported transports are gathered so that landscape items and tracked
        // objects can be attached in bulk calls instead of one call per transport.
        List<TransportItem> transportItems = transportsToExport.stream()
                .flatMap(transport -> transport.getTransportItems().stream())
                .collect(Collectors.toList());

        // Landscape items are collected from every transport's landscape. Transports that share a
        // landscape add the same items again.
        List<LandscapeItem> landscapeItems = transportsToExport.stream()
                .map(Transport::getLandscape)
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .collect(Collectors.toList());

        // distinct() removes equal repeats before toMap, which would otherwise throw
        // IllegalStateException on a repeated id. The resulting id map lets each transport item
        // find its landscape item, which the rows read for the source and target system names.
        TransportItem.initLandscapeItemForTransportItems(transportItems, landscapeItems.stream()
                .distinct()
                .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()))
        );

        // A second, undeduplicated stream over the same landscapes passes every landscape item to
        // agent initialisation in a single call.
        landscapeModelInitializationService.initAgentForLandscapeItems(transportsToExport.stream()
                .map(Transport::getLandscape)
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .collect(Collectors.toList()), organizationId);

        // Tracked objects are attached to the items so the Source Object and Target Object columns
        // can print their names. An item left without one gets a blank cell.
        transportModelInitializationService.initTrackedObjectsForTransportItems(
                transportItems,
                organizationId,
                batchMode
        );

        // The flag chosen here also decides the header variant, so header and rows always agree on
        // whether item columns exist.
        return buildCsvReportForTransports(transportsToExport, addTransportItemsToReport);
    }

    /**
     * Writes the change overview of one transport. The first row holds the transport's id,
     * landscape name and ticket ids; after it comes one row per change-log entry of every
     * transport item in the given result.
     */
    public byte[] exportChangesOverview(
            String transportTechnicalId,
            String organizationId,
            TransportChangesOverviewResult transportChangesOverviewResult
    ) {
        log.debug("#exportChangesOverview(TransportChangesOverviewResult transportChangesOverviewResult): {}", transportChangesOverviewResult);
        boolean batchMode = false;
        // The transport is loaded with its links because its landscape name and its tickets'
        // technical ids fill the first row.
        Transport transport = transportSearchService.getTransportByIdWithLinks(transportTechnicalId, organizationId);
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        // Eleven column titles, each followed by ';'.
        csvReportBuilder.append("Transport ID;Landscape;Tickets;Target Object;Object Type;Scope of change" +
                ";Context of change;Operation;Old value;New value;Changes;\n");
        // Only the first three cells carry data. Ticket ids are joined with ', ' and are not
        // quoted here, so a ';' inside an id would shift the columns.
        csvReportBuilder.append(transportTechnicalId).append(";").append(transport.getLandscape().getName()).append(";")
                .append(transport.getTickets().stream().map(Ticket::getTechnicalTicketId)
                        .collect(Collectors.joining(", ")))
                .append(";").append(";;;;\n");
        // The outer loop visits transport items and the inner loop their change-log entries, so an
        // item with no entries produces no row.
        transportChangesOverviewResult.getTransportItemChangesOverviewResults().forEach(
                transportItemChangesOverviewResult -> transportItemChangesOverviewResult.getChangeLogEntries().forEach(changeLog -> {
                    // Three leading empty cells place each entry under Target Object. Null old and
                    // new values are replaced by empty strings. Other null fields are printed as
                    // the text null, because StringBuilder.append(Object) writes null that way.
                    csvReportBuilder.append(";;;")
                            .append(transportItemChangesOverviewResult.getTargetTrackedObjectName()).append(";")
                            .append(transportItemChangesOverviewResult.getObjectType()).append(";")
                            .append(transportItemChangesOverviewResult.getChangeScope()).append(";")
                            .append(changeLog.getContextOfChange()).append(";")
                            .append(changeLog.getChangeOperation()).append(";")
                            .append((changeLog.getOldValue() != null) ? changeLog.getOldValue() : "").append(";")
                            .append((changeLog.getNewValue() != null) ? changeLog.getNewValue() : "").append(";")
                            .append(changeLog.getChangesText()).append(";\n");
                })
        );
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Exports the test cases matching the filter. The filter is changed in place: both paging
     * counters go to 0 and two loading options are switched off, and the caller's object keeps
     * these values afterwards.
     */
    public byte[] exportTestCases(TestCaseFilter testCaseFilter) {
        boolean batchMode = false;
        log.debug("#exportTestCases(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        testCaseFilter.setCountOfObjectsOnPage(0);
        testCaseFilter.setCountOfSkippedObjects(0);
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        // Each returned test case costs one comparison-settings lookup when its row is built in
        // getTestCaseValuesForCsvReport.
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseSearchService.getTestCasesByFilter(testCaseFilter);

        return buildCsvReportForTestCases(getTestCasesByFilterResponse.getTestCases(), batchMode);
    }

    /**
     * Follows the same steps as exportTestCases and produces the same columns; which test cases
     * appear depends only on the content of the filter passed in.
     */
    public byte[] exportLinkedTestCases(TestCaseFilter testCaseFilter) {
        boolean batchMode = false;
        log.debug("#exportLinkedTestCases(TestCaseFilter testCaseFilter): {}", testCaseFilter);
        testCaseFilter.setCountOfObjectsOnPage(0);
        testCaseFilter.setCountOfSkippedObjects(0);
        testCaseFilter.setInitFullAgentObject(false);
        testCaseFilter.setInitTrimmedDataCollections(false);
        GetTestCasesByFilterResponse getTestCasesByFilterResponse = testCaseSearchService.getTestCasesByFilter(testCaseFilter);

        return buildCsvReportForTestCases(getTestCasesByFilterResponse.getTestCases(), batchMode);
    }

    /**
     * Exports the test runs matching the filter after setting its paging counters to 0 in place.
     * The rows follow the 23 columns of buildCsvReportForTestRuns.
     */
    public byte[] exportTestRuns(TestRunFilter testRunFilter) {
        log.debug("#exportTestRuns(TestRunSearchCriteria testRunSearchCriteria): {}", testRunFilter);
        testRunFilter.setCountOfObjectsOnPage(0);
        testRunFilter.setCountOfSkippedObjects(0);
        GetTestRunsByFilterResponse getTestRunsByFilterResponse = testRunSearchService.getTestRunsByFilter(testRunFilter);
        List<TestRun> testRuns = getTestRunsByFilterResponse.getTestRuns();
        return buildCsvReportForTestRuns(testRuns);
    }

    /**
     * Requires a test run id, otherwise it throws ApplicationException before anything is loaded.
     * The run itself is loaded only to read its test system platform, which selects the result
     * layout.
     */
    public byte[] exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId) {
        log.debug("#exportTestRunResults(TestRunResultFilter testRunResultFilter, String organizationId): {}, {}", testRunResultFilter, organizationId);
        if (testRunResultFilter.getTestRunId() == null) {
            throw new ApplicationException("Test run id is not expected to be null for exporting test run results");
        }
        testRunResultFilter.setCountOfObjectsOnPage(0);
        testRunResultFilter.setCountOfSkippedObjects(0);

        TestRun testRun = testRunSearchService.getByIdAndOrganizationId(testRunResultFilter.getTestRunId(), organizationId);
        GetTestRunResultsByFilterResponse testRunResultsByFilter = testRunResultSearchService.getTestRunResultsByFilter(testRunResultFilter);

        // Runs whose additional data names CPI get the CPI column set. Every other value,
        // including a null platform, goes to the PRO layout.
        if (Platform.CPI.equals(testRun.getDeserializedAdditionalData().getTestSystemPlatform())) {
            return buildCsvReportForCpiTestRunResults(testRunResultsByFilter.getTestRunResults());
        } else {
            return buildCsvReportForProTestRunResults(testRunResultsByFilter.getTestRunResults());
        }
    }

    /**
     * Test suites found by criteria are rendered by TestSuitesCsvReportBuilder, which owns that
     * layout rather than this class.
     */
    public byte[] exportTestSuites(TestingTemplateSearchCriteria testingTemplateSearchCriteria) {
        log.debug("#exportTestSuites(TestingTemplateSearchCriteria testingTemplateSearchCriteria): {}", testingTemplateSearchCriteria);
        List<TestingTemplate> testingTemplates = testingTemplateSearchService.searchTestingTemplates(testingTemplateSearchCriteria);
        return new TestSuitesCsvReportBuilder(testingTemplates).build();
    }

    /**
     * Filter-based variant: the filter's paging counters are set to 0 in place, the suites come
     * straight from the DAO, and they go through the same builder as the criteria overload.
     */
    public byte[] exportTestSuites(TestSuiteFilter testSuiteFilter) {
        log.debug("#exportTestSuites(TestSuiteFilterRequest testSuiteFilterRequest): {}", testSuiteFilter);
        boolean batchMode = false;
        testSuiteFilter.setCountOfObjectsOnPage(0);
        testSuiteFilter.setCountOfSkippedObjects(0);
        GetTestSuitesByFilterResponse response = testingTemplateDao.selectByFilter(testSuiteFilter, false, batchMode);
        return new TestSuitesCsvReportBuilder(response.getTestSuites()).build();
    }

    /**
     * Each test suite run becomes one row under the thirteen columns of
     * buildCsvReportForTestSuiteRuns.
     */
    public byte[] exportTestSuiteRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria) {
        log.debug("#exportTestSuiteRuns(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria): {}", testingTemplateRunSearchCriteria);
        List<TestingTemplateRun> testingTemplateRuns = testingTemplateRunSearchService.getTestingTemplateRuns(testingTemplateRunSearchCriteria, false);
        return buildCsvReportForTestSuiteRuns(testingTemplateRuns);
    }

    /**
     * Reuses the multi-run report for a single run, so the file has exactly one data row under the
     * same header.
     */
    public byte[] exportTestSuiteRun(String testSuiteRunId, String organizationId) {
        log.debug("#exportTestSuiteRun(String testSuiteRunId, String organizationId): {}, {}", testSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunSearchService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        return buildCsvReportForTestSuiteRuns(Collections.singletonList(testingTemplateRun));
    }

    /**
     * Lists the test runs of the latest run of a test suite. If the search returns null, the file
     * contains only the separator line and the header.
     */
    public byte[] exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId) {
        log.debug("#exportTestRunsOfLastTestSuiteRun(String testSuiteId, String organizationId): {}, {}", testSuiteId, organizationId);
        TestingTemplateRun testingTemplateRun;
        testingTemplateRun = testingTemplateRunSearchService.getLastTestingTemplateRunByTestingTemplateId(
                testSuiteId, organizationId, false, false
        );
        if (testingTemplateRun == null) {
            return buildCsvReportForTestRuns(Collections.emptyList());
        } else {
            return buildCsvReportForTestRuns(testingTemplateRun.getTestRuns());
        }
    }

    /**
     * Lists the test runs that belong to one test suite run, in the same 23-column layout as the
     * other test run exports.
     */
    public byte[] exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId) {
        log.debug("#exportTestRunsRelatedToTestSuiteRun(String testSuiteRunId, String organizationId): {}, {}", testSuiteRunId, organizationId);
        TestingTemplateRun testingTemplateRun = testingTemplateRunSearchService.getTestingSuiteRunByTestingSuiteRunId(testSuiteRunId, organizationId);
        return buildCsvReportForTestRuns(testingTemplateRun.getTestRuns());
    }

    /**
     * The license check runs first and its result goes to the builder, which stops after ten rows
     * and appends the license message when the documentation license is not valid.
     */
    public byte[] exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId) {
        log.debug("#exportCompositeLandscapeOverview(String compositeLandscapeId, String organizationId): {}, {}", compositeLandscapeId, organizationId);
        boolean batchMode = false;
        LicenseValidationResult licenseValidationResult = licenseService.validateDocumentationLicenseEndDate(organizationId, false, batchMode);
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, batchMode);
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(compositeLandscape, organizationId, batchMode);
        return buildCsvReportForCompositeLandscapeOverview(compositeLandscape, compositeLandscapeOverviewItems, licenseValidationResult);
    }

    /**
     * Exports message processing logs for the current user's organization. The organization and
     * user come from userSearchService rather than from the request.
     */
    public byte[] exportMessageProcessingLogsBySearchCriteria(GetMessageProcessingLogsRequest request) {
        List<MessageProcessingLog> messageProcessingLogs = messageMonitorFilterService.getMessageProcessingLogsForExport(request, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserWithRoles());

        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        // The fixed part has eleven titles and no trailing ';'. The custom header names appended
        // below therefore start after a ';' of their own.
        csvReportBuilder.append("Start Time;Duration;IFlow;Message ID;Correlation ID;Application Message ID;Application Message Type;Status;Custom Status;Sender;Receiver");

        // Custom columns are the union of header names across all logs, de-duplicated and sorted.
        // For example, logs with {B, A} and {A, C} give the columns A;B;C. The same list is passed
        // to every row, so each row's custom cells follow this order.
        List<String> allCustomHeaders = messageProcessingLogs.stream()
                .flatMap(m -> m.getCustomHeaderProperties().stream())
                .map(CustomHeaderProperty::getName)
                .distinct()
                .sorted()
                .toList();

        String customHeaderColumns = String.join(";", allCustomHeaders);
        // With no custom headers the joined string is empty, so the header line ends with a single
        // ';' and one empty column title.
        csvReportBuilder.append(";" + customHeaderColumns);
        csvReportBuilder.append("\n");

        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // The row helper writes the eleven fixed cells and then one cell per name in
            // allCustomHeaders, keeping all rows as wide as the header.
            List<Object> valuesList = getMessageProcessingLogValuesForCsvReport(messageProcessingLog, allCustomHeaders);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Compares a migration composite landscape with a target composite landscape. The landscapes
     * of both, migration first, define the column blocks of the header.
     */
    public byte[] exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId) {
        log.debug("#exportIntegrationSuiteMigrationEntities(String migrationCompositeLandscapeId, String targetCompositeLandscapeId, String organizationId): {}, {}, {}", migrationCompositeLandscapeId, targetCompositeLandscapeId, organizationId);
        boolean batchMode = false;
        CompositeLandscape migrationCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(migrationCompositeLandscapeId, organizationId, batchMode);
        CompositeLandscape targetCompositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(targetCompositeLandscapeId, organizationId, batchMode);

        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(migrationCompositeLandscape, targetCompositeLandscape, organizationId, batchMode);

        // The builder titles its first block from the first landscape's source item and then adds
        // one block per landscape in this list's order.
        List<Landscape> landscapes = new ArrayList<>();
        landscapes.addAll(migrationCompositeLandscape.getLandscapes());
        landscapes.addAll(targetCompositeLandscape.getLandscapes());

        return buildCsvReportForIntegrationSuiteMigrationEntities(integrationSuiteMigrationEntities, landscapes);
    }

    /**
     * Exports an agent's business entities of the given object types, sorted by type title and
     * then by name.
     */
    public byte[] exportBusinessEntities(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        log.debug("#exportBusinessEntities: agentId = {}, objectTypes = {}, organizationId = {}", agentId, objectTypes, organizationId);

        // Comparator.comparing uses natural order, so a null type title or name throws
        // NullPointerException during sorting.
        List<BusinessEntity> businessEntities = businessEntityService.getBusinessEntities(agentId, objectTypes, organizationId).stream()
                .sorted(Comparator.comparing(BusinessEntity::getTrackedObjectTypeTitle).thenComparing(BusinessEntity::getName))
                .toList();

        return buildCsvReportForBusinessEntities(businessEntities);
    }

    public byte[] exportB2BScenarios(String agentId, String organizationId) {
        log.debug("#exportB2BScenarios: agentId = {}, organizationId = {}", agentId, organizationId);

        // The filter is built here: it is limited to the B2B scenario type, deleted objects are
        // excluded, and both paging counters are set to 0.
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        integrationObjectFilter.setObjectTypes(Collections.singletonList(IntegrationObjectType.B2B_SCENARIO));
        integrationObjectFilter.setDeleted(false);
        integrationObjectFilter.setCountOfObjectsOnPage(0);
        integrationObjectFilter.setCountOfSkippedObjects(0);

        GetIntegrationObjectsByFilterResponse getIntegrationObjectsByFilterResponse = integrationObjectSearchService.getIntegrationObjectsByFilter(integrationObjectFilter);
        return buildCsvReportForB2BScenarios(getIntegrationObjectsByFilterResponse.getIntegrationObjects());
    }

    /**
     * Writes one row per tracked object under a header chosen by platform.
     */
    private byte[] buildCsvReportForTrackedObjects(List<TrackedObject> trackedObjects, Platform platform) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        // The switch expression covers all four platforms without a default, so adding a Platform
        // constant needs a case here. getTrackedObjectValuesForCsvReport must then emit the
        // matching optional cells.
        String commaSeparatedColumnsNamesWithQuotationMarks = switch (platform) {
            // PRO shows the SWC Name/Folder column but has no Displayed Name or Version column.
            case PRO -> "Agent System;Name;SWC Name/Folder;Type;Registry Type;Revision;Changed By;Change Date;Tickets;Tags;\n";
            // CPI is the only layout with a Version column; the row helper adds the version cell
            // only for CPI, which keeps later cells aligned.
            case CPI -> "Agent System;Name;Displayed Name;Package;Type;Registry Type;Version;Revision;Changed By;Change Date;Tickets;Tags;\n";
            // API management has neither Displayed Name nor a SWC Name/Package column, matching
            // the row helper's two platform checks.
            case API_MANAGEMENT -> "Agent System;Name;Type;Registry Type;Revision;Changed By;Change Date;Tickets;Tags;\n";
            case API_HUB -> "Agent System;Name;Displayed Name;Package;Type;Registry Type;Revision;Changed By;Change Date;Tickets;Tags;\n";
        };
        csvReportBuilder.append(commaSeparatedColumnsNamesWithQuotationMarks);
        for (TrackedObject trackedObject : trackedObjects) {
            List<Object> valuesList = getTrackedObjectValuesForCsvReport(trackedObject, platform);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the ticket report with either nine attached-object columns or one tags column after
     * the fourteen ticket columns.
     */
    private byte[] buildCsvReportForTickets(List<Ticket> tickets, boolean skipAttachedObjectsInformation) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Landscape;Ticket ID;Title;External Ticket ID;External Ticket Link;Release" +
                ";Type;Status;Creation Date;Created By;Assignee;Last Testing Result;Depends On Tickets; Dependent Tickets;");
        // The same flag drives getTicketValuesForCsvReport, so the header variant and the row
        // cells always match.
        if (!skipAttachedObjectsInformation) {
            csvReportBuilder.append("Object System ID;");
            csvReportBuilder.append("Object Registry Type;");
            csvReportBuilder.append("Object Type;");
            csvReportBuilder.append("Object Name;");
            csvReportBuilder.append("Object Revision;");
            csvReportBuilder.append("Object Last Change Date;");
            csvReportBuilder.append("Object Changed By;");
            csvReportBuilder.append("Is Object Attached To Ticket;");
            csvReportBuilder.append("Attached At\n");
        } else {
            csvReportBuilder.append("Consolidated Tags\n");
        }

        for (Ticket ticket : tickets) {
            // A ticket yields one row per attached object in detailed mode, or exactly one row
            // otherwise, so the helper returns a list of rows.
            List<List<Object>> rows = getTicketValuesForCsvReport(ticket, skipAttachedObjectsInformation);

            for (List<Object> valuesList : rows) {
                csvReportBuilder.append(StringUtils.join(valuesList, ";"));
                csvReportBuilder.append("\n");
            }
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the transport report; the flag decides whether transport item columns are added.
     */
    private byte[] buildCsvReportForTransports(List<Transport> transports, boolean addTransportItemsToReport) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Landscape;Transport ID;Name;Registry Type;Transport Type;Status;Creation Date;Created By;");
        // In summary mode Imported By sits among the transport columns. In detailed mode it moves
        // into the item block further right. getTransportValuesForCsvReport adds a null
        // placeholder for the summary position.
        if (!addTransportItemsToReport) {
            csvReportBuilder.append("Imported By;");
        }
        csvReportBuilder.append("Active;Valid;Tickets;Transport Item Statuses");
        // These thirteen titles match the thirteen cells added per source/target pair in
        // getTransportValuesForCsvReport.
        if (addTransportItemsToReport) {
            csvReportBuilder.append(";Object Type;");
            csvReportBuilder.append("Source System;");
            csvReportBuilder.append("Source Object;");
            csvReportBuilder.append("Target System;");
            csvReportBuilder.append("Target Object;");
            csvReportBuilder.append("Transported Object Last Change Date;");
            csvReportBuilder.append("Transport Item Status;");
            csvReportBuilder.append("Approved Date;");
            csvReportBuilder.append("Approved By;");
            csvReportBuilder.append("Imported By;");
            csvReportBuilder.append("Source error message;");
            csvReportBuilder.append("Target error message;");
            csvReportBuilder.append("Validation errors\n");
        } else {
            csvReportBuilder.append("\n");
        }

        for (Transport transport : transports) {
            // A transport yields one row per target item, one padded row for a CTS root, or one
            // plain row, depending on the flag and the transport type.
            List<List<Object>> rows = getTransportValuesForCsvReport(transport, addTransportItemsToReport);

            for (List<Object> valuesList : rows) {
                csvReportBuilder.append(StringUtils.join(valuesList, ";"));
                csvReportBuilder.append("\n");
            }
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Twenty columns; getTestCaseValuesForCsvReport adds twenty cells in the same order, the last
     * two coming from the comparison settings.
     */
    private byte[] buildCsvReportForTestCases(List<TestCase> testCases, boolean batchMode) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Created;Agent system;Agent object type;Agent object;Title;Message;Partner;" +
                "Test objects;Test suites;Inbound;Outbound;Total runs;Last result;Last duration;Test case type;" +
                "Created by;Confidential;Source archive path;Comparison config id;Comparison config title\n");
        for (TestCase testCase : testCases) {
            List<Object> valuesList = getTestCaseValuesForCsvReport(testCase, batchMode);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Thirteen columns. The first three come from the message itself, the rest from its metadata.
     */
    private byte[] buildCsvReportForProMonitoredMessages(List<MonitoredMessage> monitoredMessages) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Integration Object Monitor;");
        csvReportBuilder.append("Registration Date;");
        csvReportBuilder.append("Post Processing Status;");
        csvReportBuilder.append("Start Time;");
        csvReportBuilder.append("End Time;");
        csvReportBuilder.append("Integration Scenario;");
        csvReportBuilder.append("Status;");
        csvReportBuilder.append("Sender Party;");
        csvReportBuilder.append("Sender Component;");
        csvReportBuilder.append("Interface Name;");
        csvReportBuilder.append("Interface Namespace;");
        csvReportBuilder.append("Receiver Party;");
        csvReportBuilder.append("Receiver Component");
        csvReportBuilder.append("\n");

        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            List<Object> valuesList = new ArrayList<>();
            valuesList.add(monitoredMessage.getIntegrationObjectMonitorShortInfo().getName());
            valuesList.add(formatDate(monitoredMessage.getRegistrationDate()));
            valuesList.add(monitoredMessage.getPostProcessingStatus());
            // The cast throws ClassCastException if a message carries metadata of another
            // platform; exportMonitoredMessages chooses this builder only for PRO agents.
            ProMonitoredMessageMetadata metadata = (ProMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();
            valuesList.add(formatDate(metadata.getStartTime()));
            valuesList.add(formatDate(metadata.getEndTime()));
            valuesList.add(metadata.getScenarioId());
            valuesList.add(metadata.getStatus());
            valuesList.add(metadata.getSenderParty());
            valuesList.add(metadata.getSenderComponent());
            valuesList.add(metadata.getInterfaceName());
            valuesList.add(metadata.getInterfaceNamespace());
            valuesList.add(metadata.getReceiverParty());
            valuesList.add(metadata.getReceiverComponent());
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Sixteen titles, each with a trailing ';', matching the sixteen cells added per message.
     */
    private byte[] buildCsvReportForCpiMonitoredMessages(List<MonitoredMessage> monitoredMessages) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Integration Object Monitor;");
        csvReportBuilder.append("Registration Date;");
        csvReportBuilder.append("Post Processing Status;");
        csvReportBuilder.append("Message Id;");
        csvReportBuilder.append("Correlation Id;");
        csvReportBuilder.append("Status;");
        csvReportBuilder.append("Custom Status;");
        csvReportBuilder.append("Log Level;");
        csvReportBuilder.append("Log Start;");
        csvReportBuilder.append("Log End;");
        csvReportBuilder.append("App Message Id;");
        csvReportBuilder.append("App Message Type;");
        csvReportBuilder.append("Sender;");
        csvReportBuilder.append("Receiver;");
        csvReportBuilder.append("Custom Headers;");
        csvReportBuilder.append("Alternate Web Link;");
        csvReportBuilder.append("\n");

        for (MonitoredMessage monitoredMessage : monitoredMessages) {
            List<Object> valuesList = new ArrayList<>();
            valuesList.add(monitoredMessage.getIntegrationObjectMonitorShortInfo().getName());
            valuesList.add(formatDate(monitoredMessage.getRegistrationDate()));
            valuesList.add(monitoredMessage.getPostProcessingStatus());
            // The cast relies on exportMonitoredMessages choosing this builder only for CPI
            // agents; other metadata types throw ClassCastException.
            CpiMonitoredMessageMetadata cpiMetadata = (CpiMonitoredMessageMetadata) monitoredMessage.getMonitoredMessageMetadata();
            valuesList.add(cpiMetadata.getMessageId());
            valuesList.add(cpiMetadata.getCorrelationId());
            valuesList.add(cpiMetadata.getStatus());
            valuesList.add(cpiMetadata.getCustomStatus());
            valuesList.add(cpiMetadata.getLogLevel());
            valuesList.add(formatDate(cpiMetadata.getLogStart()));
            valuesList.add(formatDate(cpiMetadata.getLogEnd()));
            valuesList.add(cpiMetadata.getApplicationMessageId());
            valuesList.add(cpiMetadata.getApplicationMessageType());
            valuesList.add(cpiMetadata.getSender());
            valuesList.add(cpiMetadata.getReceiver());
            // Wrapped in quotes so that ";" inside the value doesn't split the column
            valuesList.add(cpiMetadata.getCustomHeaders() != null ? String.format("\"%s\"", cpiMetadata.getCustomHeaders()) : null);
            valuesList.add(cpiMetadata.getAlternateWebLink());
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Thirteen columns matching getProTestRunValuesForCsvReport; the from/to party and component
     * come from the deserialized additional data.
     */
    private byte[] buildCsvReportForProTestRunResults(List<TestRunResult> testRunResults) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Inbound Group;Order;Stage;Result Status;Processing Type;Message Type;From Party;From Component;Interface Name;Interface Namespace" +
                ";To Party;To Component;Duration (ms)\n");
        for (TestRunResult testRunResult : testRunResults) {
            List<Object> valuesList = getProTestRunValuesForCsvReport(testRunResult);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The columns must match getCpiTestRunValuesForCsvReport in order.
     */
    private byte[] buildCsvReportForCpiTestRunResults(List<TestRunResult> testRunResults) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        // The Status column holds getStage and the Step column holds the additional data's child
        // count, following the order in getCpiTestRunValuesForCsvReport.
        csvReportBuilder.append("Inbound Group;Order;Status;Result Status;Message Type;Step;Model Step Id;Activity" +
                ";Branch Id;Split Index;Multicast Index;Duration (ms)\n");
        for (TestRunResult testRunResult : testRunResults) {
            List<Object> valuesList = getCpiTestRunValuesForCsvReport(testRunResult);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Twenty-three columns. The last four hold the expression lists of the test configuration
     * used, each quoted so that commas stay inside one cell.
     */
    private byte[] buildCsvReportForTestRuns(List<TestRun> testRuns) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Agent System;Test System;Agent Object;Test Object;Started;Last Report Generation Date" +
                ";Result;Message;Partner;Run By;Duration(ms);Successful;Failed;Unexpected;Not Compared;Not Received;Test Case Type" +
                ";Used comparison config id;Used comparison config title;Used ignore item expressions;Used ignore message property expressions" +
                ";Used order expressions;Used collection item identification expressions\n");
        for (TestRun testRun : testRuns) {
            List<Object> valuesList = getTestRunValuesForCsvReport(testRun);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Thirteen columns, from the suite title to Run By, matching
     * getTestSuiteRunValuesForCsvReport.
     */
    private byte[] buildCsvReportForTestSuiteRuns(List<TestingTemplateRun> testingTemplateRuns) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("Test Suite;Running Date;Last Report Generation Date;Status;Total Test Cases;Total Runs" +
                ";Successful Runs;Errored Runs;Not Compared Runs;Unfinished Runs;Failed Runs;Timeout Elapsed Runs;Run By\n");
        for (TestingTemplateRun testingTemplateRun : testingTemplateRuns) {
            List<Object> valuesList = getTestSuiteRunValuesForCsvReport(testingTemplateRun);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the overview with a dynamic header of one column block for the first landscape's
     * source system and one block per landscape's first target system.
     */
    private byte[] buildCsvReportForCompositeLandscapeOverview(
            CompositeLandscape compositeLandscape,
            List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
            LicenseValidationResult licenseValidationResult
    ) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Object Type;");

        Platform platform = compositeLandscape.getPlatform();
        // Only CPI composite landscapes get a Package Name column; the row helper checks the same
        // platform before adding the package cell.
        if (Platform.CPI.equals(platform)) {
            csvReportBuilder.append("Package Name;");
        }

        // Needs at least one landscape, since get(0) throws IndexOutOfBoundsException on an empty
        // list. The first landscape's source item titles the source block.
        Landscape firstLandscape = compositeLandscape.getLandscapes().get(0);

        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewNameColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewFingerprintColumn(firstLandscape.getSourceLandscapeItem()));
        // The collision title follows each landscape's own platform, while the deployment columns
        // below depend on the composite landscape's platform.
        csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionCollision(firstLandscape.getPlatform()));

        // API management blocks have four columns; all other platforms add the five deployment
        // titles, making nine per block.
        if (!Platform.API_MANAGEMENT.equals(platform)) {
            csvReportBuilder.append(DEPLOYED_BY);
            csvReportBuilder.append(DEPLOYED_AT);
            csvReportBuilder.append(UNDEPLOYED_BY);
            csvReportBuilder.append(UNDEPLOYED_AT);
            csvReportBuilder.append(RUNTIME_STATUS);
        }

        // One block per landscape, titled from that landscape's first target item, in the same
        // order the overview items list their entries.
        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            LandscapeItem firstTargetLandscapeItem = landscape.getFirstTargetLandscapeItem();
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewNameColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewFingerprintColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForCompositeLandscapeOverviewVersionCollision(landscape.getPlatform()));

            if (!Platform.API_MANAGEMENT.equals(platform)) {
                csvReportBuilder.append(DEPLOYED_BY);
                csvReportBuilder.append(DEPLOYED_AT);
                csvReportBuilder.append(UNDEPLOYED_BY);
                csvReportBuilder.append(UNDEPLOYED_AT);
                csvReportBuilder.append(RUNTIME_STATUS);
            }
        }

        csvReportBuilder.append("\n");

        // Counts written rows for the license limit. With an invalid license and 25 items, rows 1
        // to 10 are written, the message is appended after the tenth newline and the method
        // returns. With a valid license all 25 rows are written.
        int addedRowsCount = 0;
        for (CompositeLandscapeOverviewItem compositeLandscapeOverviewItem : compositeLandscapeOverviewItems) {
            List<Object> valuesList = getTrackedObjectExtendedInfoValuesForCsvReport(compositeLandscapeOverviewItem, platform);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");

            addedRowsCount++;
            if (!licenseValidationResult.valid() && addedRowsCount >= 10) {
                // The message is appended without a newline, so it becomes the last line of the
                // file.
                csvReportBuilder.append(licenseValidationResult.errorMessage());
                return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
            }
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds the migration report with a header of one block for the first landscape's source
     * system and one block per landscape's first target system, five columns each.
     */
    private byte[] buildCsvReportForIntegrationSuiteMigrationEntities(
            List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities,
            List<Landscape> landscapes) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Object Type;");

        // Package Name is always present here, unlike the composite overview where only CPI gets
        // it; the row helper always adds the package cell.
        csvReportBuilder.append("Package Name;");

        // Needs at least one landscape, since get(0) throws IndexOutOfBoundsException on an empty
        // list.
        Landscape firstLandscape = landscapes.get(0);

        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewNameColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewVersionColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewFingerprintColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(firstLandscape.getSourceLandscapeItem()));
        csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(firstLandscape.getSourceLandscapeItem()));

        for (Landscape landscape : landscapes) {
            LandscapeItem firstTargetLandscapeItem = landscape.getFirstTargetLandscapeItem();
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewNameColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewVersionColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewFingerprintColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(firstTargetLandscapeItem));
            csvReportBuilder.append(getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(firstTargetLandscapeItem));
        }

        csvReportBuilder.append("\n");

        for (IntegrationSuiteMigrationEntity integrationSuiteMigrationEntity : integrationSuiteMigrationEntities) {
            // Each entity adds its type and package, then five cells per item.
            List<Object> valuesList = getIntegrationSuiteMigrationEntityValuesForCsvReport(integrationSuiteMigrationEntity);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Nine columns; created and last-modified dates go through formatDate.
     */
    private byte[] buildCsvReportForBusinessEntities(List<BusinessEntity> businessEntities) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Type;Name;Short Name;URL;Country/Region Code;Created By;Created Date;Last Modified By;Last Modified Date\n");

        for (BusinessEntity businessEntity : businessEntities) {
            List<Object> valuesList = getBusinessEntityValuesForCsvReport(businessEntity);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Forty-nine columns. getB2bScenarioValuesForCsvReport adds forty-nine cells in the same
     * order.
     */
    private byte[] buildCsvReportForB2BScenarios(List<IntegrationObject> b2bScenarios) {
        StringBuilder csvReportBuilder = new StringBuilder(DEFAULT_CSV_SEPARATOR);

        csvReportBuilder.append("Technical Name;Displayed Name;Agreement;Trading Partner;" +
                "Trading Partner Country/Region Code;Communication Partner;Communication Partner Country/Region Code;" +
                "Company/Subsidiary;Company/Subsidiary Country/Region Code;Activated;Update Status;Recordings;Agent Test Cases;Linked Test Cases;" +
                "MAG;MAG Version;Main Flow;Direction;Sender;Receiver;Sender Communication;Sender System Purpose;Sender Adapter Type;Sender Document Standard;" +
                "Sender Message Type;Sender Message Version;Sender Identifier on Sender side;Sender Identifier Qualifier on Sender side;" +
                "Receiver Identifier on Sender side;Receiver Identifier Qualifier on Sender side;Sender Identifier on Receiver side;" +
                "Sender Identifier Qualifier on Receiver side;Receiver Identifier on Receiver side;Receiver Identifier Qualifier on Receiver side;" +
                "Receiver Communication;Receiver System Purpose;Receiver Adapter Type;Receiver Document Standard;Receiver Message Type;" +
                "Receiver Message Version;Pre Flow;Post Flow;Sender MIG;Sender MIG Version;Receiver MIG;Receiver MIG Version;Partner Directory;Agreement Template;" +
                "Last Sync Date\n");

        for (IntegrationObject b2bScenario : b2bScenarios) {
            List<Object> valuesList = getB2bScenarioValuesForCsvReport(b2bScenario);
            csvReportBuilder.append(StringUtils.join(valuesList, ";"));
            csvReportBuilder.append("\n");
        }

        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Produces titles such as "SYS (Test system) - name;" from the item's agent system id and
     * system description; the three helpers differ only in the suffix.
     */
    private String getTitleForCompositeLandscapeOverviewNameColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - name;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    private String getTitleForCompositeLandscapeOverviewVersionColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - version;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    private String getTitleForCompositeLandscapeOverviewFingerprintColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - fingerprint;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Chooses the not-deployed-changes title for API management and the design-versus-deployed
     * title for every other platform.
     */
    private String getTitleForCompositeLandscapeOverviewVersionCollision(Platform platform) {
        return platform.equals(Platform.API_MANAGEMENT) ? NOT_DEPLOYED_CHANGES : DIFFERENCE_BETWEEN_DESIGN_AND_RUNTIME_VERSION;
    }

    /**
     * The migration report reuses the overview's name, version and fingerprint titles, so both
     * reports label those columns the same way.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewNameColumn(LandscapeItem landscapeItem) {
        return getTitleForCompositeLandscapeOverviewNameColumn(landscapeItem);
    }

    private String getTitleForIntegrationSuiteMigrationOverviewVersionColumn(LandscapeItem landscapeItem) {
        return getTitleForCompositeLandscapeOverviewVersionColumn(landscapeItem);
    }

    private String getTitleForIntegrationSuiteMigrationOverviewFingerprintColumn(LandscapeItem landscapeItem) {
        return getTitleForCompositeLandscapeOverviewFingerprintColumn(landscapeItem);
    }

    /**
     * Adds the migration-only result and run-count titles, in the same system-id and description
     * format as the other titles.
     */
    private String getTitleForIntegrationSuiteMigrationOverviewLastResultColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - last result;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    private String getTitleForIntegrationSuiteMigrationOverviewTestRunsCountColumn(LandscapeItem landscapeItem) {
        return String.format("%s (%s) - test runs count;", landscapeItem.getAgentSystemId(), landscapeItem.getSystemDescription());
    }

    /**
     * Cells must follow the header chosen by platform in buildCsvReportForTrackedObjects; the
     * three platform checks here decide the optional Displayed Name, SWC Name/Package and Version
     * cells.
     */
    private List<Object> getTrackedObjectValuesForCsvReport(TrackedObject trackedObject, Platform platform) {
        List<Object> valuesList = new ArrayList<>();
        // getAgent() must be set, which exportTrackedObjects does for every object before building
        // rows.
        valuesList.add(trackedObject.getAgent().getSystemId());
        valuesList.add(trackedObject.getName());
        // Displayed Name exists only in the CPI and API hub layouts.
        if (List.of(Platform.CPI, Platform.API_HUB).contains(platform)) {
            valuesList.add(trackedObject.getDisplayedName());
        }
        // Every platform except API management has a SWC Name/Folder or Package column, both
        // filled from getSwcName.
        if (platform != Platform.API_MANAGEMENT) {
            valuesList.add(trackedObject.getSwcName());
        }
        valuesList.add(trackedObject.getObjectType());
        valuesList.add(trackedObject.getRegistryType());

        if (platform == Platform.CPI) {
            valuesList.add(trackedObject.getVersion());
        }

        valuesList.add(trackedObject.getRevision());
        valuesList.add(trackedObject.getChangeBy());
        valuesList.add(formatDate(trackedObject.getLastChangeDate()));
        // distinct() removes tickets that were added twice through two links. For example, ids A,
        // B, A become "A, B". An object with no tickets gets "" because the empty joined string is
        // still wrapped.
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(
                trackedObject.getTickets()
                        .stream()
                        .map(Ticket::getTechnicalTicketId)
                        .distinct()
                        .collect(Collectors.joining(", ")),
                true));
        // Tag names are de-duplicated the same way and quoted, so the commas between them stay
        // inside a single cell.
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(trackedObject.getTags().stream()
                .map(Tag::getName)
                .distinct()
                .collect(Collectors.joining(", ")), true));
        return valuesList;
    }

    /**
     * Returns one row per attached tracked object when details are requested, each starting with
     * the same fourteen ticket cells, or one row ending in the ticket's tags otherwise.
     */
    private List<List<Object>> getTicketValuesForCsvReport(Ticket ticket, boolean skipAttachedObjectsInformation) {
        List<List<Object>> rows = new ArrayList<>();
        List<Object> commonValues = new ArrayList<>();
        // getMainLandscape() is read without a null check, so each exported ticket needs a main
        // landscape.
        commonValues.add(ticket.getMainLandscape().getName());
        commonValues.add(ticket.getTechnicalTicketId());
        commonValues.add(ticket.getName());
        commonValues.add(ticket.getExternalTicketId());
        commonValues.add(ticket.getExternalTicketLink());
        // A ticket without a release gets null here, which becomes a blank Release cell.
        commonValues.add(ticket.getRelease() != null ? ticket.getRelease().getTitle() : null);
        commonValues.add(ticket.getTicketType());
        commonValues.add(ticket.getStatus());
        commonValues.add(formatDate(ticket.getCreationDate()));
        commonValues.add(ticket.getCreatedBy());
        commonValues.add(ticket.getAssigneeEmail());
        commonValues.add(ticket.getLastRunStatus());
        // Dependency id lists are joined with ', ' and quoted. A null list makes StringUtils.join
        // return null, which stays null and becomes a blank cell.
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(ticket.getDependsOnTechnicalTicketIds(), ", "), true));
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(ticket.getDependentTechnicalTicketIds(), ", "), true));
        if (!skipAttachedObjectsInformation) {
            for (TrackedObject trackedObject : ticket.getCttProObjects()) {
                // Each object row starts from a fresh copy so that cells added for one object do
                // not leak into the next. In this mode a ticket without attached objects produces
                // no row.
                List<Object> copyOfCommonValues = new ArrayList<>(commonValues);
                copyOfCommonValues.add(trackedObject.getAgent().getSystemId());
                copyOfCommonValues.add(trackedObject.getRegistryType());
                copyOfCommonValues.add(trackedObject.getObjectType());
                copyOfCommonValues.add(trackedObject.getName());
                copyOfCommonValues.add(trackedObject.getRevision());
                copyOfCommonValues.add(formatDate(trackedObject.getLastChangeDate()));
                copyOfCommonValues.add(trackedObject.getChangeBy());
                copyOfCommonValues.add(trackedObject.getAttachedToTicket() ? "Yes" : "No");
                copyOfCommonValues.add(formatDate(trackedObject.getAttachedToTicketAt()));
                rows.add(copyOfCommonValues);
            }
        } else {
            // Tag names are joined as given, without the distinct() used in the tracked object
            // report.
            commonValues.add(wrapValueByDoubleQuotesIfNeeds(ticket.getTags().stream()
                    .map(Tag::getName)
                    .collect(Collectors.joining(", ")), true));
            rows.add(commonValues);
        }
        return rows;
    }

    /**
     * Returns the rows for one transport: one per source/target item pair in detailed mode for
     * non-root transports, otherwise a single row.
     */
    private List<List<Object>> getTransportValuesForCsvReport(Transport transport, boolean addTransportItemsToReport) {
        List<List<Object>> rows = new ArrayList<>();
        List<Object> commonValues = new ArrayList<>();
        commonValues.add(transport.getLandscape().getName());
        commonValues.add(transport.getTechnicalTransportId());
        commonValues.add(transport.getName());
        commonValues.add(transport.getDeserializedAdditionalData().getRegistryType());
        commonValues.add(transport.getTransportType());
        commonValues.add(transport.getStatus());
        commonValues.add(formatDate(transport.getCreationDate()));
        commonValues.add(transport.getCreatedBy());
        // This null fills the Imported By column that the header places here only in summary mode.
        if (!addTransportItemsToReport) {
            commonValues.add(null);
        }
        commonValues.add(transport.isActive() ? "Yes" : "No");
        // Boolean.TRUE.equals treats a null validity as No.
        commonValues.add(Boolean.TRUE.equals(transport.getValid()) ? "Yes" : "No");
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(transport.getTickets()
                .stream()
                .map(Ticket::getTechnicalTicketId)
                .collect(Collectors.joining(", ")), true));
        // Lists each distinct status of the target-side items only, since source items are
        // filtered out. For example, target statuses X, Y, X give "X, Y".
        commonValues.add(wrapValueByDoubleQuotesIfNeeds(transport.getTransportItems()
                .stream()
                .filter(transportItem -> !transportItem.isSourceTransportItem())
                .map(TransportItem::getStatus)
                .distinct()
                .map(Enum::name)
                .collect(Collectors.joining(", ")), true));
        // Detailed rows are built only for transports that are not CTS roots; CTS roots and
        // summary mode each get one row.
        if (addTransportItemsToReport && !TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            // Each array groups one object's items: index 0 is the source item and the remaining
            // entries are its targets. An array of length 3 therefore yields two rows, and an
            // array of length 1 yields none.
            Map<String, TransportItem[]> sourceTransportItemIdToTransportItemsMap = TransportItem.buildSourceTransportItemIdToTransportItemsMap(transport.getTransportItems(), transport.getLandscape());
            for (TransportItem[] transportItemsOfOneObject : sourceTransportItemIdToTransportItemsMap.values()) {
                TransportItem sourceTransportItem = transportItemsOfOneObject[0];
                for (int targetItemInd = 1; targetItemInd < transportItemsOfOneObject.length; targetItemInd++) {
                    TransportItem targetTransportItem = transportItemsOfOneObject[targetItemInd];
                    List<Object> copyOfCommonValues = new ArrayList<>(commonValues);
                    copyOfCommonValues.add(sourceTransportItem.getTrackedObjectType());
                    // System cells read "agentSystemId (description)". getLandscapeItem() must be
                    // set, which exportTransports does through initLandscapeItemForTransportItems.
                    copyOfCommonValues.add(String.format("%s (%s)", sourceTransportItem.getLandscapeItem().getAgentSystemId(), sourceTransportItem.getLandscapeItem().getSystemDescription()));
                    copyOfCommonValues.add(sourceTransportItem.getTrackedObject() != null ? sourceTransportItem.getTrackedObject().getName() : null);
                    copyOfCommonValues.add(String.format("%s (%s)", targetTransportItem.getLandscapeItem().getAgentSystemId(), targetTransportItem.getLandscapeItem().getSystemDescription()));
                    copyOfCommonValues.add(targetTransportItem.getTrackedObject() != null ? targetTransportItem.getTrackedObject().getName() : null);
                    copyOfCommonValues.add(targetTransportItem.getObjectModificationDate() != null ? formatDate(targetTransportItem.getObjectModificationDate()) : null);
                    copyOfCommonValues.add(targetTransportItem.getStatus());
                    // approvedBy starts as an empty string and approvedDate as null; both print as
                    // blank cells when no approval data applies.
                    String approvedBy = "";
                    Date approvedDate = null;
                    // Non-binary CPI landscapes keep approvals per target landscape item, looked
                    // up by the target item's landscape item id. Other landscapes use
                    // transport-wide approval data matching either approved or declined status, so
                    // a declining reviewer also appears under Approved By.
                    if (Platform.CPI.equals(transport.getLandscape().getPlatform()) && !transport.getLandscape().isBinary()) {
                        if (transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().containsKey(targetTransportItem.getLandscapeItemId())) {
                            LandscapeItemApprovalData landscapeItemApprovalData = transport.getDeserializedAdditionalData().getLandscapeItemIdToLandscapeItemApprovalData().get(targetTransportItem.getLandscapeItemId());
                            approvedBy = landscapeItemApprovalData.getReviewer();
                            approvedDate = landscapeItemApprovalData.getApprovalDate();
                        }
                    } else {
                        TransportApprovalData transportApprovalData = transport.getDeserializedAdditionalData()
                                .getLastTransportApprovalDataByApprovalStatus(SetUtils.hashSet(TransportApprovalStatus.APPROVED, TransportApprovalStatus.DECLINED));
                        if (transportApprovalData != null) {
                            approvedBy = transportApprovalData.getReviewer();
                            approvedDate = transportApprovalData.getApprovalDate();
                        }
                    }
                    copyOfCommonValues.add(formatDate(approvedDate));
                    copyOfCommonValues.add(approvedBy);
                    // Imported By comes from the transport, so every item row of one transport
                    // repeats the same value.
                    copyOfCommonValues.add(transport.getImportedBy());
                    copyOfCommonValues.add(sourceTransportItem.getErrorMessage());
                    copyOfCommonValues.add(targetTransportItem.getErrorMessage());
                    // Validation errors come from the source item only; they are joined with ', '
                    // and quoted, and a null list yields a blank cell.
                    copyOfCommonValues.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(sourceTransportItem.getDeserializedAdditionalData().getValidationErrors(), ", "), true));
                    rows.add(copyOfCommonValues);
                }
            }
        } else if (addTransportItemsToReport && TransportType.CTS_ROOT.equals(transport.getTransportType())) {
            // CTS root transports get empty transport item columns
            IntStream.range(1, 11).forEach(ind -> commonValues.add(null));
            // range(1, 11) adds ten null cells, each printed as an empty field by the join.
            rows.add(commonValues);
        } else {
            rows.add(commonValues);
        }
        return rows;
    }

    /**
     * Builds the twenty cells of one test case row. The last two cells need a settings lookup, so
     * each call makes one service call.
     */
    private List<Object> getTestCaseValuesForCsvReport(TestCase testCase, boolean batchMode) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(formatDate(testCase.getCreationDate()));
        valuesList.add(testCase.getAgentSystemId());
        // getAgentObjectTrimmedData() is dereferenced without a null check, so each exported test
        // case needs trimmed agent object data.
        valuesList.add(testCase.getAgentObjectTrimmedData().getType());
        valuesList.add(testCase.getAgentObjectTrimmedData().getTitle());
        valuesList.add(testCase.getTitle());
        valuesList.add(testCase.getMessage());
        valuesList.add(testCase.getPartner());
        valuesList.add(testCase.getTestObjectsCount());
        valuesList.add(testCase.getTestSuitesCount());
        valuesList.add(testCase.getReceivedInboundCount());
        valuesList.add(testCase.getReceivedOutboundCount());
        valuesList.add(testCase.getTestRunsCount());
        valuesList.add(testCase.getLastTestRunStatus());
        valuesList.add(testCase.getLastTestRunDuration());
        valuesList.add(testCase.getTestCaseType());
        valuesList.add(testCase.getCreatedBy());
        valuesList.add(testCase.isHasConfidentialData() ? "Yes" : "No");
        valuesList.add(testCase.getDeserializedAdditionalData().getSourceArchivePath());
        // Settings are resolved from the message, partner, test case id and agent object id. When
        // none apply, two null placeholders keep the comparison columns aligned with the header.
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
                testCase.getMessage(),
                testCase.getPartner(),
                testCase.getId(),
                testCase.getAgentObjectId(),
                batchMode
        );
        if (comparisonSettings != null) {
            valuesList.add(comparisonSettings.getComparisonSettingsData().getId());
            valuesList.add(comparisonSettings.getComparisonSettingsData().getTitle());
        } else {
            valuesList.add(null);
            valuesList.add(null);
        }
        return valuesList;
    }

    /**
     * Builds the twenty-three cells of one test run row. The last four are expression lists from
     * the test configuration the run used.
     */
    private List<Object> getTestRunValuesForCsvReport(TestRun testRun) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRun.getAgentSystemId());
        valuesList.add(testRun.getTestSystemId());
        valuesList.add(testRun.getAgentObjectTitle());
        valuesList.add(testRun.getTestObjectTitle());
        valuesList.add(formatDate(testRun.getRunDate()));
        valuesList.add(formatDate(testRun.getLastReportBuildDate()));
        valuesList.add(testRun.getStatus());
        valuesList.add(testRun.getMessage());
        valuesList.add(testRun.getPartner());
        valuesList.add(testRun.getRunBy());
        valuesList.add(testRun.getDuration());
        valuesList.add(testRun.getSuccessfulMessagesCount());
        valuesList.add(testRun.getFailedMessagesCount());
        valuesList.add(testRun.getUnexpectedMessagesCount());
        valuesList.add(testRun.getNotComparedMessagesCount());
        valuesList.add(testRun.getNotReceivedMessagesCount());
        valuesList.add(testRun.getTestCaseType());
        // The additional data and its used test configuration are read without null checks, so
        // every exported run must carry both.
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        valuesList.add(testRunAdditionalData.getUsedComparisonSettingsId());
        valuesList.add(testRunAdditionalData.getUsedComparisonSettingsTitle());
        // Each stored expression string is split by TestConfigurationUtils.splitExpressions and
        // joined again with ', ' inside quotes, so the whole list stays in one cell.
        List<String> itemIgnoreList = TestConfigurationUtils.splitExpressions(testRunAdditionalData.getUsedTestConfiguration().getItemIgnoreExpressions());
        List<String> msgPropertyIgnoreList = TestConfigurationUtils.splitExpressions(testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions());
        List<String> orderExpressionsList = TestConfigurationUtils.splitExpressions(testRunAdditionalData.getUsedTestConfiguration().getOrderExpressions());
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(itemIgnoreList, ", "), true));
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(msgPropertyIgnoreList, ", "), true));
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(orderExpressionsList, ", "), true));
        valuesList.add(wrapValueByDoubleQuotesIfNeeds(StringUtils.join(testRunAdditionalData.getUsedTestConfiguration().getCollectionItemIdentificationExpressionsStrings(), ", "), true));
        return valuesList;
    }

    /**
     * From, To and the interface info are read from the deserialized additional data without null
     * checks, so PRO results must carry all three.
     */
    private List<Object> getProTestRunValuesForCsvReport(TestRunResult testRunResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRunResult.getGroupId());
        valuesList.add(testRunResult.getOrderNumber());
        valuesList.add(testRunResult.getStage());
        valuesList.add(testRunResult.getResultStatus());
        valuesList.add(testRunResult.getProcessingType());
        valuesList.add(testRunResult.getMessageType());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getFrom().getPartyID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getFrom().getComponentID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getInterfaceInfo().getName());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getInterfaceInfo().getNamespace());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getTo().getPartyID());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getTo().getComponentID());
        valuesList.add(testRunResult.getDuration());
        return valuesList;
    }

    /**
     * The twelve cells follow the CPI header's order, with the stage under Status and the child
     * count under Step.
     */
    private List<Object> getCpiTestRunValuesForCsvReport(TestRunResult testRunResult) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testRunResult.getGroupId());
        valuesList.add(testRunResult.getOrderNumber());
        valuesList.add(testRunResult.getStage());
        valuesList.add(testRunResult.getResultStatus());
        valuesList.add(testRunResult.getMessageType());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getChildCount());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getModelStepId());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getActivity());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getBranchId());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getSplitIndex());
        valuesList.add(testRunResult.getDeserializedAdditionalData().getMulticastIndex());
        valuesList.add(testRunResult.getDuration());
        return valuesList;
    }

    /**
     * A run without a testing template gets a blank Test Suite cell; all counts are added as
     * returned.
     */
    private List<Object> getTestSuiteRunValuesForCsvReport(TestingTemplateRun testingTemplateRun) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(testingTemplateRun.getTestingTemplate() != null ? testingTemplateRun.getTestingTemplate().getTitle() : null);
        valuesList.add(formatDate(testingTemplateRun.getRunDate()));
        valuesList.add(formatDate(testingTemplateRun.getLastReportBuildDate()));
        valuesList.add(testingTemplateRun.getResultStatus());
        valuesList.add(testingTemplateRun.getTestCaseCount());
        valuesList.add(testingTemplateRun.getTotalRunsCount());
        valuesList.add(testingTemplateRun.getSuccessfulCount());
        valuesList.add(testingTemplateRun.getErroredCount());
        valuesList.add(testingTemplateRun.getNotComparedCount());
        valuesList.add(testingTemplateRun.getUnfinishedCount());
        valuesList.add(testingTemplateRun.getFailedCount());
        valuesList.add(testingTemplateRun.getTimeoutElapsedCount());
        valuesList.add(testingTemplateRun.getRunBy());
        return valuesList;
    }

    /**
     * Writes the type cell, the package cell for CPI, and then per landscape entry the name,
     * version, fingerprint and collision cells. For every platform except API management, it also
     * adds five deployment cells. Expects at least one entry.
     */
    private List<Object> getTrackedObjectExtendedInfoValuesForCsvReport(
            CompositeLandscapeOverviewItem compositeLandscapeOverviewItem,
            Platform platform
    ) {
        List<TrackedObjectExtendedInfo> trackedObjectExtendedInfos = compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList();

        List<Object> valuesList = new ArrayList<>();

        // The Object Type cell comes from the first entry, so the list must not be empty; get(0)
        // throws IndexOutOfBoundsException otherwise.
        TrackedObjectType trackedObjectType = trackedObjectExtendedInfos.get(0).getTrackedObjectShortInfo().getTrackedObjectType();

        valuesList.add(trackedObjectType);

        if (Platform.CPI.equals(platform)) {
            valuesList.add(compositeLandscapeOverviewItem.getPackageName());
        }

        for (TrackedObjectExtendedInfo trackedObjectExtendedInfo : trackedObjectExtendedInfos) {
            valuesList.add(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getName());
            // Entries without a tracked object, meaning the object is missing in that landscape,
            // get empty version and fingerprint cells.
            valuesList.add(trackedObjectExtendedInfo.getTrackedObject() != null
                    ? trackedObjectExtendedInfo.getTrackedObject().getVersion()
                    : "");
            valuesList.add(trackedObjectExtendedInfo.getTrackedObject() != null
                    && trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData().getFingerprint() != null
                    ? trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData().getFingerprint() : "");
            valuesList.add(createVersionCollisionIdentifierIfCriteriaAreApplicable(platform, trackedObjectExtendedInfo));

            // The second operand runs only when the first is true, so getTrackedObject() is never
            // dereferenced while it is null.
            boolean additionalDataExists =
                    Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject()).isPresent() &&
                            Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData()).isPresent();

            // Each missing deployment value becomes n/a. The deployed and undeployed date values
            // are added as returned, not passed through formatDate.
            if (additionalDataExists && !platform.equals(Platform.API_MANAGEMENT)) {
                TrackedObject.AdditionalData additionalData = trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData();
                valuesList.add(StringUtils.isNotEmpty(additionalData.getDeployedBy()) ? additionalData.getDeployedBy() : CSV_NOT_APPLICABLE);
                valuesList.add(Optional.ofNullable(additionalData.getDeployedOn()).isPresent() ? additionalData.getDeployedOn() : CSV_NOT_APPLICABLE);
                valuesList.add(StringUtils.isNotEmpty(additionalData.getUndeployedBy()) ? additionalData.getUndeployedBy() : CSV_NOT_APPLICABLE);
                valuesList.add(Optional.ofNullable(additionalData.getUndeployedOn()).isPresent() ? additionalData.getUndeployedOn() : CSV_NOT_APPLICABLE);
                valuesList.add(StringUtils.isNotEmpty(additionalData.getRuntimeStatus()) ? additionalData.getRuntimeStatus() : CSV_NOT_APPLICABLE);
            } else if (!platform.equals(Platform.API_MANAGEMENT)) {
                // Without a tracked object or its additional data, five n/a cells keep the row
                // aligned with the deployment titles.
                Collections.addAll(valuesList, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE, CSV_NOT_APPLICABLE);
            }
        }

        return valuesList;
    }

    /**
     * Returns yes or no for the collision cell, or n/a when there is no tracked object, no
     * additional data, or, on CPI, an empty runtime artifact version.
     */
    private String createVersionCollisionIdentifierIfCriteriaAreApplicable(
            Platform platform,
            TrackedObjectExtendedInfo trackedObjectExtendedInfo
    ) {
        if (Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject()).isPresent() &&
                Optional.ofNullable(trackedObjectExtendedInfo.getTrackedObject().getDeserializedAdditionalData()).isPresent() &&
                (
                        !Platform.CPI.equals(platform) ||
                                !StringUtils.isEmpty(trackedObjectExtendedInfo.getTrackedObject()
                                        .getDeserializedAdditionalData()
                                        .getRuntimeArtifactVersion())
                )
        ) {
            // On CPI, a runtime artifact version of 1.0.3 against design version 1.0.3 gives no,
            // and 1.0.2 against 1.0.3 gives yes. Other platforms use the additional data's changed
            // flag instead.
            if (Platform.CPI.equals(platform)) {
                return trackedObjectExtendedInfo.getTrackedObject()
                        .getDeserializedAdditionalData()
                        .getRuntimeArtifactVersion()
                        .equals(trackedObjectExtendedInfo.getTrackedObject().getVersion()) ? CSV_NO_VALUE : CSV_YES_VALUE;
            } else {
                return trackedObjectExtendedInfo.getTrackedObject()
                        .getDeserializedAdditionalData()
                        .isChanged() ? CSV_YES_VALUE : CSV_NO_VALUE;
            }
        }
        return CSV_NOT_APPLICABLE;
    }

    /**
     * Writes the type and package, then five cells per item: name, version, fingerprint, last
     * result and test runs count, matching the five titles per landscape block.
     */
    private List<Object> getIntegrationSuiteMigrationEntityValuesForCsvReport(IntegrationSuiteMigrationEntity integrationSuiteMigrationEntity) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(integrationSuiteMigrationEntity.getTrackedObjectType());
        valuesList.add(integrationSuiteMigrationEntity.getPackageName());

        for (IntegrationSuiteMigrationEntity.Item item : integrationSuiteMigrationEntity.getItems()) {
            valuesList.add(item.getTrackedObjectName());
            valuesList.add(item.getTrackedObject() != null
                    ? item.getTrackedObject().getVersion()
                    : "");
            // Additional data is dereferenced without a null check once a tracked object exists; a
            // missing object or fingerprint gives an empty cell.
            valuesList.add(item.getTrackedObject() != null && item.getTrackedObject().getDeserializedAdditionalData().getFingerprint() != null
                    ? item.getTrackedObject().getDeserializedAdditionalData().getFingerprint() : "");
            valuesList.add(item.getLastResult());
            valuesList.add(item.getTestRunsCount());
        }

        return valuesList;
    }

    /**
     * The eleven fixed cells match the fixed titles of the log export, followed by one cell per
     * custom header name in the shared sorted order.
     */
    private List<Object> getMessageProcessingLogValuesForCsvReport(MessageProcessingLog messageProcessingLog, List<String> allCustomHeaders) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(formatDate(messageProcessingLog.getLogStart()));
        // Duration is formatted text rather than milliseconds; see getDuration.
        valuesList.add(getDuration(messageProcessingLog));
        valuesList.add(messageProcessingLog.getIntegrationFlowName());
        valuesList.add(messageProcessingLog.getMessageGuid());
        valuesList.add(messageProcessingLog.getCorrelationId());
        valuesList.add(messageProcessingLog.getApplicationMessageId());
        valuesList.add(messageProcessingLog.getApplicationMessageType());
        valuesList.add(messageProcessingLog.getStatus());
        valuesList.add(messageProcessingLog.getCustomStatus());
        valuesList.add(messageProcessingLog.getSender());
        valuesList.add(messageProcessingLog.getReceiver());
        valuesList.addAll(prepareCustomValues(messageProcessingLog.getCustomHeaderProperties(), allCustomHeaders));
        return valuesList;
    }

    private List<Object> getBusinessEntityValuesForCsvReport(BusinessEntity businessEntity) {
        List<Object> valuesList = new ArrayList<>();
        valuesList.add(businessEntity.getTrackedObjectType());
        valuesList.add(businessEntity.getName());
        valuesList.add(businessEntity.getShortName());
        valuesList.add(businessEntity.getUrl());
        valuesList.add(businessEntity.getCountry());
        valuesList.add(businessEntity.getCreatedBy());
        valuesList.add(formatDate(businessEntity.getCreatedDate()));
        valuesList.add(businessEntity.getLastModifiedBy());
        valuesList.add(formatDate(businessEntity.getLastModifiedDate()));
        return valuesList;
    }

    /**
     * Builds the forty-nine cells of one B2B scenario row from the integration object and its
     * deserialized B2B data.
     */
    private List<Object> getB2bScenarioValuesForCsvReport(IntegrationObject b2bScenario) {
        CpiIntegrationObjectData cpiIntegrationObjectData = b2bScenario.getCpiIntegrationObjectData();
        // CPI data and its B2B data are read without null checks, so every exported scenario must
        // carry both.
        B2BScenarioObjectData b2BScenarioObjectData = cpiIntegrationObjectData.getDeserializedAdditionalData().getB2BScenarioObjectData();

        List<Object> valuesList = new ArrayList<>();
        valuesList.add(cpiIntegrationObjectData.getTechnicalName());
        valuesList.add(cpiIntegrationObjectData.getDisplayedName());
        valuesList.add(b2BScenarioObjectData.getAgreementName());
        valuesList.add(b2BScenarioObjectData.getTradingPartnerName());
        valuesList.add(b2BScenarioObjectData.getTradingPartnerCountry());
        valuesList.add(b2BScenarioObjectData.getCommunicationPartnerName());
        valuesList.add(b2BScenarioObjectData.getCommunicationPartnerCountry());
        valuesList.add(b2BScenarioObjectData.getCompanyOrSubsidiaryName());
        valuesList.add(b2BScenarioObjectData.getCompanyOrSubsidiaryCountry());
        // Activated is written as lowercase yes/no, unlike the capitalised Yes/No used in the
        // ticket and transport reports.
        valuesList.add(b2BScenarioObjectData.isActivated() ? "yes" : "no");
        valuesList.add(b2BScenarioObjectData.getUpdateStatus());
        // The three counts come from the integration object itself, not from its B2B data.
        valuesList.add(b2bScenario.getRecordingRequestsCount());
        valuesList.add(b2bScenario.getAgentTestCasesCount());
        valuesList.add(b2bScenario.getLinkedTestCasesCount());
        // Optional turns absent MAG, channel or MIG metadata into null, which prints as a blank
        // cell, instead of throwing.
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getMagMetadata()).map(MagMetadata::getMagName).orElse(null));
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getMagMetadata()).map(MagMetadata::getMagVersion).orElse(null));
        valuesList.add(b2BScenarioObjectData.getMainIflowTechnicalName());
        valuesList.add(b2BScenarioObjectData.getDirection());
        // The initiator fills the Sender column and the reactor the Receiver column.
        valuesList.add(b2BScenarioObjectData.getInitiator());
        valuesList.add(b2BScenarioObjectData.getReactor());
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getSenderCommunicationChannelMetadata()).map(CommunicationChannelTemplateMetadata::getName).orElse(null));
        valuesList.add(b2BScenarioObjectData.getSenderSystemPurpose());
        valuesList.add(b2BScenarioObjectData.getSenderAdapterType());
        valuesList.add(b2BScenarioObjectData.getSenderDocumentStandard());
        valuesList.add(b2BScenarioObjectData.getSenderMessageType());
        valuesList.add(b2BScenarioObjectData.getSenderMessageVersion());
        // Initiator-side identifiers fill the four "on Sender side" columns, and reactor-side
        // identifiers fill the four "on Receiver side" columns.
        valuesList.add(b2BScenarioObjectData.getInitiatorSenderId());
        valuesList.add(b2BScenarioObjectData.getInitiatorSenderQualifier());
        valuesList.add(b2BScenarioObjectData.getInitiatorReceiverId());
        valuesList.add(b2BScenarioObjectData.getInitiatorReceiverQualifier());
        valuesList.add(b2BScenarioObjectData.getReactorSenderId());
        valuesList.add(b2BScenarioObjectData.getReactorSenderQualifier());
        valuesList.add(b2BScenarioObjectData.getReactorReceiverId());
        valuesList.add(b2BScenarioObjectData.getReactorReceiverQualifier());
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getReceiverCommunicationChannelMetadata()).map(CommunicationChannelTemplateMetadata::getName).orElse(null));
        valuesList.add(b2BScenarioObjectData.getReceiverSystemPurpose());
        valuesList.add(b2BScenarioObjectData.getReceiverAdapterType());
        valuesList.add(b2BScenarioObjectData.getReceiverDocumentStandard());
        valuesList.add(b2BScenarioObjectData.getReceiverMessageType());
        valuesList.add(b2BScenarioObjectData.getReceiverMessageVersion());
        valuesList.add(b2BScenarioObjectData.getPreIflowTechnicalName());
        valuesList.add(b2BScenarioObjectData.getPostIflowTechnicalName());
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getSenderMigMetadata()).map(MigMetadata::getMigName).orElse(null));
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getSenderMigMetadata()).map(MigMetadata::getMigVersion).orElse(null));
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getReceiverMigMetadata()).map(MigMetadata::getMigName).orElse(null));
        valuesList.add(Optional.ofNullable(b2BScenarioObjectData.getReceiverMigMetadata()).map(MigMetadata::getMigVersion).orElse(null));
        valuesList.add(b2BScenarioObjectData.getPdPartner());
        valuesList.add(b2BScenarioObjectData.getAgreementTemplateName());
        valuesList.add(formatDate(b2bScenario.getLastSynchronizationDate()));
        return valuesList;
    }

    /**
     * Formats the time between log start and log end as text, listing only the non-zero units.
     */
    private String getDuration(MessageProcessingLog messageProcessingLog) {
        // Both log start and log end must be set, since getTime() on a null date throws
        // NullPointerException.
        long startTime = messageProcessingLog.getLogStart().getTime();
        long endTime = messageProcessingLog.getLogEnd().getTime();

        // For example, 3,725,004 ms becomes a period of 1 h 2 m 5 s 4 ms and is printed as "1 h 2
        // m 5 s 4 ms". A zero duration prints as an empty string.
        Duration duration = new Duration(endTime - startTime);
        Period period = duration.toPeriod();

        StringBuilder formattedDuration = new StringBuilder();
        // Zero units are skipped, and every unit except milliseconds leaves a trailing space, so
        // 5,000 ms prints as "5 s " with the space kept.
        formattedDuration.append(period.getDays() != 0 ? period.getDays() + " d " : "");
        formattedDuration.append(period.getHours() != 0 ? period.getHours() + " h " : "");
        formattedDuration.append(period.getMinutes() != 0 ? period.getMinutes() + " m " : "");
        formattedDuration.append(period.getSeconds() != 0 ? period.getSeconds() + " s " : "");
        formattedDuration.append(period.getMillis() != 0 ? period.getMillis() + " ms" : "");
        return formattedDuration.toString();
    }

    /**
     * Returns one value per header name, in the given order, so every row has as many custom cells
     * as the header.
     */
    private List<Object> prepareCustomValues(List<CustomHeaderProperty> customHeaderProperties, List<String> allCustomHeaderNames) {
        List<Object> customValues = new ArrayList<>();

        for (String headerName : allCustomHeaderNames) {
            // The log's properties are scanned once per header name, so the work grows with the
            // number of headers times the number of properties.
            List<CustomHeaderProperty> propertiesForHeader = customHeaderProperties.stream()
                    .filter(prop -> prop.getName().equals(headerName))
                    .toList();

            // A header the log lacks gets an empty string. For example, with headers [A, B] and
            // properties A=1 and A=2, the cells are "1|2" and "".
            String value = "";
            if (propertiesForHeader.size() == 1) {
                value = propertiesForHeader.get(0).getValue();
            } else if (propertiesForHeader.size() > 1) {
                // Several properties with the same name are joined with '|' in their list order,
                // keeping them in one cell without adding a ';'.
                value = propertiesForHeader.stream()
                        .map(prop -> prop.getValue())
                        .collect(Collectors.joining("|"));
            }

            customValues.add(value);
        }

        return customValues;
    }
}
