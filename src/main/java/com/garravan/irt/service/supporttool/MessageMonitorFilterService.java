/*
 * Manages stored message monitor filters and uses them to query a remote message processing log
 * service. Filters are created, updated and deleted through mappers, and each read checks the
 * caller's roles with isUserAllowedToGetMessageMonitorFilter. Queries are OData-style filter
 * strings built in two layers: a date window from buildDatePartOfFilter, followed by ' and
 * '-prefixed clauses from buildMainPartOfFilter, where requested artifacts, sender, receiver or
 * custom status must match the filter's own when it sets them. Listing filters fetches a log count
 * for each under a timeout, paging fetches 500 logs at a time, and export loops over pages.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.DataStoreEntriesClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationContentWebApiClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.data_store_entry.DataStoreEntryPayload;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.common.dto.criteria.MessageMonitorFilterSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;
import com.garravan.irt.common.dto.request.DownloadAttachmentRequest;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.dto.response.GetAttachmentsMetadataAndLinksResponse;
import com.garravan.irt.common.dto.response.GetMessageProcessingLogsResponse;
import com.garravan.irt.common.dto.structmapper.MessageMonitorFilterStructMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterPeriod;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.common.model.exception.MessageMonitorFilterNotFoundException;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.MessageMonitorFilterMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.daowrapper.MessageMonitorFilterDao;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.testing.polling.pi.webpagescraping.dto.GetMessageProcessingLogsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no mutable fields of its own: every field is final and set once in the constructor, while
 * changes land on the MessageMonitorFilter objects it loads and returns.
 */
@Service
@Slf4j
public class MessageMonitorFilterService {

    /**
     * Warning put on a filter whose count request ran past messagesCountRequestTimeout; its count
     * is then reported as 0 instead of the filter being dropped.
     */
    private static final String MSG_LOGS_TIMEOUT_MSG = "Logs retrieval exceeded timeout";

    /**
     * Warning put on each filter that reaches the count step while disableMessagesCountRequests is
     * true.
     */
    private static final String MSG_LOGS_DISABLED_MSG = "Logs fetch is disabled";

    private final AgentMapper agentMapper;
    private final TrackedObjectsMapper trackedObjectsMapper;
    private final MessageMonitorFilterMapper messageMonitorFilterMapper;
    private final UserMapper userMapper;
    private final MessageMonitorFilterDao messageMonitorFilterDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationContentClient integrationContentClient;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final DataStoreEntriesClient dataStoreEntriesClient;
    /**
     * Export cap in thousands of rows; getMessageProcessingLogsForExport turns it into a page
     * count, e.g. 10 gives 10 * 1000 / 500 = 20 pages.
     */
    private final int csvExportMaxRowsInThousands;
    /**
     * Seconds the per-filter count request may run before its future is completed with a
     * TimeoutException; the placeholder defaults it to 10.
     */
    private final int messagesCountRequestTimeout;
    /**
     * When true, listing filters makes no remote count call at all, reports 0 and attaches
     * MSG_LOGS_DISABLED_MSG.
     */
    private final boolean disableMessagesCountRequests;
    /**
     * Page size for log queries: passed to the client as the page limit, multiplied by (page - 1)
     * to get skip, and used to derive total pages and the export page count.
     */
    private static final int MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER = 500;
    /**
     * Lists runtime artifacts for an edge runtime location, while integrationContentClient serves
     * the agent's default runtime.
     */
    private final IntegrationContentWebApiClient integrationContentWebApiClient;
    /**
     * Supplies the deployed artifact whose type and deployment time go into the logs link.
     */
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;

    /**
     * The two count settings have defaults after the colon in their placeholders, 10 seconds and
     * false; the export cap has none, so that property has to be set for the bean to be created.
     */
    public MessageMonitorFilterService(
        AgentMapper agentMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        MessageMonitorFilterMapper messageMonitorFilterMapper,
        UserMapper userMapper,
        MessageMonitorFilterDao messageMonitorFilterDao,
        RequestContextCreationService requestContextCreationService,
        IntegrationContentClient integrationContentClient,
        MessageProcessingLogClient messageProcessingLogClient,
        DataStoreEntriesClient dataStoreEntriesClient,
        @Value("${irt.monitoring.cpi-message-monitor.csv-export-max-rows-in-thousands}") int csvExportMaxRowsInThousands,
        @Value("${irt.monitoring.cpi-message-monitor.messages-count-request-timeout:10}") int messagesCountRequestTimeout,
        @Value("${irt.monitoring.cpi-message-monitor.disable-messages-count-requests:false}") boolean disableMessagesCountRequests,
        IntegrationContentWebApiClient integrationContentWebApiClient,
        CpiRuntimeArtifactService cpiRuntimeArtifactService
    ) {
        this.agentMapper = agentMapper;
        this.trackedObjectsMapper = trackedObjectsMapper;
        this.messageMonitorFilterMapper = messageMonitorFilterMapper;
        this.userMapper = userMapper;
        this.messageMonitorFilterDao = messageMonitorFilterDao;
        this.requestContextCreationService = requestContextCreationService;
        this.integrationContentClient = integrationContentClient;
        this.messageProcessingLogClient = messageProcessingLogClient;
        this.dataStoreEntriesClient = dataStoreEntriesClient;
        this.csvExportMaxRowsInThousands = csvExportMaxRowsInThousands;
        this.messagesCountRequestTimeout = messagesCountRequestTimeout;
        this.disableMessagesCountRequests = disableMessagesCountRequests;
        this.integrationContentWebApiClient = integrationContentWebApiClient;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
    }

    /**
     * Returns the agent's filters annotated with a live log count and a readable condition. It
     * drops filters for edge runtime locations the agent doesn't list, filters whose count request
     * fails, and filters the user may not see. Filters are handled one after another on the
     * calling thread, and the count is requested before the access check, so a filter hidden from
     * the user still costs a remote call.
     */
    public List<MessageMonitorFilter> getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User user) {
        log.debug("#getMessageMonitorFiltersByAgentId(String agentId, String organizationId, User user): {}, {}, {}", agentId, organizationId, user);
        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setAgentId(agentId);

        List<MessageMonitorFilter> foundMessageMonitorFilters = messageMonitorFilterDao
            .searchByCriteria(messageMonitorFilterSearchCriteria, false);

        // Loaded once and reused for every filter; the loop reads its additional data without a
        // null check, so the agent has to exist in the organization whenever it has filters.
        Agent agent = this.agentMapper.getByIdAndOrganizationId(agentId, organizationId);

        List<MessageMonitorFilter> messageMonitorFilters = new ArrayList<>();

        for (MessageMonitorFilter messageMonitorFilter : foundMessageMonitorFilters) {
            String runtimeLocationId = messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId();
            Set<Agent.EdgeIntegrationCellSettings> edgeIntegrationCellSettings = agent.getDeserializedAdditionalData().getEdgeIntegrationCellSettings();
            // A blank runtime location means the default runtime and is never skipped; a set one
            // is skipped when the agent has no edge settings or none with that runtime location
            // id.
            if (StringUtils.isNotBlank(runtimeLocationId) && shouldNotProcessFilterInEdgeIntegrationCell(edgeIntegrationCellSettings, runtimeLocationId)) {
                log.warn("filter related to edge will skip {}", messageMonitorFilter.getName());
                continue;
            }
            MessageMonitorFilterData messageMonitorFilterData = MessageMonitorFilterStructMapper.INSTANCE.
                transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter);
            // The count window ends now and starts at a point derived from the filter's stored
            // period relative to that same instant, so both ends come from one clock reading.
            Date toDate = new Date();
            Date fromDate = MessageMonitorFilterPeriod.getDateByValue(messageMonitorFilter.getPeriod(), toDate);

            // Uses the six-argument overload: iFlow names, statuses and the other request-only
            // fields are null, so a SELECTED_ARTIFACTS filter contributes its whole artifact list
            // and the filter's own statuses go through defineMessageMonitorFilterStatuses.
            String filterParameter = buildFilterParameter(
                messageMonitorFilterData,
                fromDate,
                toDate,
                messageMonitorFilter.getSender(),
                messageMonitorFilter.getReceiver(),
                messageMonitorFilter.getCustomStatus()
            );

            // The context targets the filter's runtime location, which is blank for filters on the
            // default runtime.
            RequestContext requestContext = requestContextCreationService.createRequestContext(
                agent,
                messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId()
            );

            // Anything thrown here outside the handler's own mapping also drops the filter,
            // matching the handler's null result.
            try {
                Integer logsCount;

                // Disabled counting keeps the filter in the list with count 0 and a warning rather
                // than skipping it.
                if (this.disableMessagesCountRequests) {
                    messageMonitorFilter.setCountFetchWarning(MSG_LOGS_DISABLED_MSG);
                    logsCount = 0;
                } else {
                    // supplyAsync without an executor runs the call on the common ForkJoinPool;
                    // orTimeout completes the future with a TimeoutException after the configured
                    // seconds but does not stop the client call, and join blocks this thread until
                    // then. With the default 10 seconds and five slow filters, the loop can wait
                    // about 50 seconds in total.
                    logsCount = CompletableFuture
                        .supplyAsync(() -> this.messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(requestContext, filterParameter))
                        .orTimeout(this.messagesCountRequestTimeout, TimeUnit.SECONDS)
                        .handle((result, throwable) -> {
                            if (throwable == null) {
                                return result;
                            }
                            // Exceptions thrown by the supplier arrive wrapped in
                            // CompletionException, whereas the one from orTimeout arrives
                            // unwrapped, so both shapes are reduced to the cause before the
                            // instanceof check.
                            Throwable cause = throwable instanceof CompletionException ? throwable.getCause() : throwable;
                            if (cause instanceof TimeoutException) {
                                log.warn("Timeout after {}s for filter {}", this.messagesCountRequestTimeout, messageMonitorFilter.getName());
                                messageMonitorFilter.setCountFetchWarning(MSG_LOGS_TIMEOUT_MSG);
                                // A timeout keeps the filter, with count 0 and the timeout
                                // warning.
                                return 0;
                            }
                            // Any other failure returns null, which the code below reads as "skip
                            // this filter".
                            log.error("Error {} occurred, will skip {} filter", cause.getMessage(), messageMonitorFilter.getName(), cause);
                            return null;
                        })
                        .join();
                }

                // null comes only from the handler's non-timeout branch; the filter is left out of
                // the result.
                if (logsCount == null) {
                    continue;
                }

                // Set on the loaded entity for the response; nothing in this method writes it back
                // to the database.
                messageMonitorFilter.setMessageProcessingLogsCount(logsCount);

            } catch (Exception e) {
                log.error("error {} occurred, will skip {} filter", e.getMessage(), messageMonitorFilter.getName(), e);
                continue;
            }

            // The condition omits the date window and the leading "and", giving a readable summary
            // of the filter's own restrictions.
            String filteringCondition = buildFilteringCondition(messageMonitorFilterData);
            messageMonitorFilter.setFilteringCondition(filteringCondition);

            // Admins and configurators pass for every filter; other users pass by the rule in
            // isUserAllowedToGetMessageMonitorFilter.
            if (isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
                messageMonitorFilters.add(messageMonitorFilter);
            }
        }

        return messageMonitorFilters;
    }

    /**
     * Loads one filter by id within the organization; a missing filter and a refused user both
     * raise ApplicationException, so callers can't tell them apart by type.
     */
    public MessageMonitorFilter getMessageMonitorFilterById(String id, String organizationId, User user) {
        log.debug("#getMessageMonitorFilterById(String id, String organizationId, User user): {}, {}, {}", id, organizationId, user);
        MessageMonitorFilter messageMonitorFilter = this.messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find Message Monitor Filter by %s", id));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        return messageMonitorFilter;
    }

    /**
     * Resolves the agent from its system id, then the filter by name on that agent. Unlike the id
     * lookup, a missing filter raises MessageMonitorFilterNotFoundException, while a missing
     * agent, a duplicate name or a refused user raise ApplicationException.
     */
    public MessageMonitorFilter getMessageMonitorFilterBySystemIdAndName(String systemId, String name, String organizationId, User user) {
        log.debug("#getMessageMonitorFilterBySystemIdAndName(String systemId, String name, String organizationId, User user): {}, {}, {}, {}", systemId, name, organizationId, user);
        Agent agent = this.agentMapper.getBySystemIdAndOrganizationId(systemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by systemId %s", systemId));
        }

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setAgentId(agent.getId());
        messageMonitorFilterSearchCriteria.setName(name);

        List<MessageMonitorFilter> messageMonitorFilters = messageMonitorFilterDao.searchByCriteria(messageMonitorFilterSearchCriteria, false);

        MessageMonitorFilter messageMonitorFilter = null;
        if (CollectionUtils.isNotEmpty(messageMonitorFilters)) {
            // Create and update reject names already used on the agent, so more than one match is
            // treated as an error instead of the first one being picked.
            if (messageMonitorFilters.size() > 1) {
                throw new ApplicationException(String.format(
                    "Found more than one Message Monitor Filter with name '%s' for the agent %s, but name must be unique",
                    name,
                    systemId
                ));
            }
            messageMonitorFilter = messageMonitorFilters.get(0);
        }

        if (messageMonitorFilter == null) {
            throw new MessageMonitorFilterNotFoundException(String.format("Cannot find Message Monitor Filter by %s on agent %s", name, systemId));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        return messageMonitorFilter;
    }

    /**
     * Maps the request to filter data and returns the same readable condition used when listing
     * filters, without reading the database or calling the remote service.
     */
    public String buildFilteringCondition(MessageMonitorFilterRequest messageMonitorFilterRequest) {
        log.debug("#buildFilteringCondition(MessageMonitorFilterRequest messageMonitorFilterRequest): {}", messageMonitorFilterRequest);
        MessageMonitorFilterData MessageMonitorFilterData = MessageMonitorFilterStructMapper.INSTANCE.
            transformMessageMonitorFilterRequestToMessageMonitorFilterData(messageMonitorFilterRequest);

        return buildFilteringCondition(MessageMonitorFilterData);
    }

    /**
     * Rejects a name already used on the same agent in the organization and a SELECTED_ARTIFACTS
     * strategy with no artifacts, then builds and inserts a new filter carrying the agent's system
     * id. Both checks run before the insert, so a rejected request writes nothing.
     */
    @Transactional
    public MessageMonitorFilter createMessageMonitorFilter(MessageMonitorFilterRequest createMessageMonitorFilterRequest, String organizationId) {
        log.debug("#createMessageMonitorFilter(MessageMonitorFilterRequest createMessageMonitorFilterRequest, String organizationId): {}, {}", createMessageMonitorFilterRequest, organizationId);
        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setName(createMessageMonitorFilterRequest.getName());
        messageMonitorFilterSearchCriteria.setAgentId(createMessageMonitorFilterRequest.getAgentId());

        List<MessageMonitorFilter> messageMonitorFilters = this.messageMonitorFilterDao
            .searchByCriteria(messageMonitorFilterSearchCriteria, false);

        if (CollectionUtils.isNotEmpty(messageMonitorFilters)) {
            throw new ApplicationException(String.format(
                "Message Monitor Filter with name %s already exists for this Agent. The name must be unique",
                createMessageMonitorFilterRequest.getName()
            ));
        }

        // This rule keeps stored SELECTED_ARTIFACTS filters from handing an empty artifact list to
        // addIntegrationArtifactNamesToTheFilterBuilder later.
        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(createMessageMonitorFilterRequest.getStrategy()) && CollectionUtils.isEmpty(createMessageMonitorFilterRequest.getArtifacts())) {
            throw new ApplicationException("Strategy SELECTED_ARTIFACTS should have at least one selected artifact");
        }

        // The agent is looked up by id alone; its system id is stored in the filter's additional
        // data and used for role names.
        Agent agent = this.agentMapper.getById(createMessageMonitorFilterRequest.getAgentId());
        String agentSystemId = agent.getSystemId();

        MessageMonitorFilter messageMonitorFilter = new MessageMonitorFilter();
        fillMessageMonitorFilterFields(createMessageMonitorFilterRequest, agentSystemId, organizationId, messageMonitorFilter);
        this.messageMonitorFilterMapper.insert(messageMonitorFilter);
        return messageMonitorFilter;
    }

    /**
     * Loads the filter, checks name uniqueness while allowing the filter's own current name,
     * applies the request over its fields, relinks user roles if the name changed, and saves. All
     * of it runs inside one Spring transaction.
     */
    @Transactional
    public MessageMonitorFilter updateMessageMonitorFilter(String id, MessageMonitorFilterRequest updateMessageMonitorFilterRequest, String organizationId) {
        log.debug("#updateMessageMonitorFilter(MessageMonitorFilterRequest updateMessageMonitorFilterRequest, String organizationId): {}, {}", updateMessageMonitorFilterRequest, organizationId);
        MessageMonitorFilter messageMonitorFilter = this.messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);

        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", id));
        }

        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        messageMonitorFilterSearchCriteria.setName(updateMessageMonitorFilterRequest.getName());
        messageMonitorFilterSearchCriteria.setAgentId(updateMessageMonitorFilterRequest.getAgentId());

        List<MessageMonitorFilter> messageMonitorFiltersWithTheSameName = this.messageMonitorFilterDao
            .searchByCriteria(messageMonitorFilterSearchCriteria, false);

        // Only a single match is compared by id; a match with the same id is the filter keeping
        // its own name. Example: renaming filter 7 to a name held by filter 9 fails, renaming it
        // to its current name passes.
        if (CollectionUtils.size(messageMonitorFiltersWithTheSameName) == 1) {
            MessageMonitorFilter messageMonitorFilterWithTheSameName = messageMonitorFiltersWithTheSameName.get(0);
            if (!messageMonitorFilterWithTheSameName.getId().equals(id)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter with name %s already exists for this Agent. The name must be unique",
                    updateMessageMonitorFilterRequest.getName()
                ));
            }
        }

        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(updateMessageMonitorFilterRequest.getStrategy()) && CollectionUtils.isEmpty(updateMessageMonitorFilterRequest.getArtifacts())) {
            throw new ApplicationException("Strategy SELECTED_ARTIFACTS should have at least one selected artifact");
        }

        // Captured before fillMessageMonitorFilterFields overwrites the name, because the old role
        // names are rebuilt from it below.
        String oldName = messageMonitorFilter.getName();

        // The agent comes from the request, so its system id is used both for the new data and
        // when rebuilding the old role names.
        Agent agent = this.agentMapper.getById(updateMessageMonitorFilterRequest.getAgentId());
        String agentSystemId = agent.getSystemId();
        fillMessageMonitorFilterFields(updateMessageMonitorFilterRequest, agentSystemId, organizationId, messageMonitorFilter);

        // Users are linked to roles by name, and the role names are built from the filter name and
        // agent system id; moving the links from the old names to the new ones keeps assigned
        // users attached after a rename. Without a name change no relink happens.
        if (!messageMonitorFilter.getName().equals(oldName)) {
            this.userMapper.updateLinkToMessageMonitorFilterRole(
                MessageMonitorFilter.buildMetadataAccessRoleName(oldName, agentSystemId),
                messageMonitorFilter.getMetadataAccessRole()
            );
            this.userMapper.updateLinkToMessageMonitorFilterRole(
                MessageMonitorFilter.buildFullAccessRoleName(oldName, agentSystemId),
                messageMonitorFilter.getFullAccessRole()
            );
        }
        // Written after the role links, within the same transaction.
        this.messageMonitorFilterMapper.update(messageMonitorFilter);
        return messageMonitorFilter;
    }

    /**
     * Clears user links to both of the filter's roles before deleting the filter row they point
     * to.
     */
    @Transactional
    public void deleteMessageMonitorFilter(String id, String organizationId) {
        log.debug("#deleteMessageMonitorFilter(String id, String organizationId): {}, {}", id, organizationId);
        MessageMonitorFilter messageMonitorFilter = this.messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);

        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format("Cannot find MessageMonitorFilter by id %s", id));
        }

        this.userMapper.deleteLinkToMessageMonitorFilterRoleByRole(messageMonitorFilter.getMetadataAccessRole());
        this.userMapper.deleteLinkToMessageMonitorFilterRoleByRole(messageMonitorFilter.getFullAccessRole());

        this.messageMonitorFilterMapper.deleteById(id);
    }

    /**
     * Lists the runtime artifacts a filter can pick on the agent: deployed artifacts reported by
     * the runtime first, then tracked iFlows not among them, marked NOT_DEPLOYED. A blank runtime
     * location uses the default runtime client; otherwise the edge client is used and tracked
     * objects are narrowed to that location.
     */
    public List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> getRuntimeArtifacts(String agentId, String runtimeLocationId, String organizationId) {
        log.debug("#getRuntimeArtifacts: agentId={}, runtimeLocationId={}, organizationId={}", agentId, runtimeLocationId, organizationId);
        Agent agent = this.agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find Agent by id %s", agentId));
        }

        // Null names means no name restriction; the criteria keep CPI iFlows that are not deleted
        // and are the latest objects.
        List<TrackedObject> trackedObjects = this.trackedObjectsMapper.searchByCriteria(createTrackedObjectSearchCriteria(
            null,
            agentId,
            organizationId
        ));
        // Maps iFlow name to package technical name for the component column; if two tracked
        // objects share a name, the later one in the list wins.
        Map<String, String> iFlowTechnicalNameToPackageTechnicalName = new HashMap<>();
        for (TrackedObject trackedObject : trackedObjects) {
            iFlowTechnicalNameToPackageTechnicalName.put(trackedObject.getName(), trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
        }
        if (StringUtils.isNotBlank(runtimeLocationId)) {
            return aggregateMessageMonitorRuntimeArtifactsForEdgeIntegrationCell(trackedObjects, iFlowTechnicalNameToPackageTechnicalName, runtimeLocationId, agent);
        } else {
            return aggregateMessageMonitorRuntimeArtifacts(trackedObjects, iFlowTechnicalNameToPackageTechnicalName, agent);
        }
    }

    /**
     * Collects up to csvExportMaxRowsInThousands thousand logs by reading pages 1, 2, ... with
     * custom headers expanded, stopping early once the collected size equals the total reported by
     * the latest page. It sets the page number on the caller's request object, which keeps the
     * last page read afterwards.
     */
    public List<MessageProcessingLog> getMessageProcessingLogsForExport(GetMessageProcessingLogsRequest request, String organizationId, User user) {
        List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();

        // Integer division: a cap of 10 gives 10000 / 500 = 20 pages; a cap of 0 gives no pages
        // and an empty result.
        int totalPages = (this.csvExportMaxRowsInThousands * 1000) / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER;

        for (int i = 1; i <= totalPages; i++) {
            request.setPageNumber(i);
            GetMessageProcessingLogsResponse response = getMessageProcessingLogs(request, organizationId, user, true);
            messageProcessingLogs.addAll(response.getMessageProcessingLogs());
            // Example: a total of 1200 stops after pages 1, 2 and 3 (500 + 500 + 200). If the
            // collected size never equals the reported total, for instance because the total
            // changes between pages, the loop runs on to totalPages.
            if (messageProcessingLogs.size() == response.getTotalMessagesCount()) {
                break;
            }
        }

        return messageProcessingLogs;
    }

    /**
     * Returns one page of logs for a filter, using the request's date range only when both ends
     * are given and the filter's period otherwise. There are two query paths: a custom-header
     * lookup that is filtered in memory afterwards, and a filter-expression query where every
     * restriction goes to the remote service. The response also carries page counts and the
     * default window.
     */
    public GetMessageProcessingLogsResponse getMessageProcessingLogs(
        GetMessageProcessingLogsRequest getMessageProcessingLogsRequest,
        String organizationId,
        User user,
        boolean expandCustomHeaders
    ) {
        log.debug("#getMessageProcessingLogs(GetMessageProcessingLogsRequest getMessageProcessingLogsRequest, String organizationId, User user): {}, {}, {}", getMessageProcessingLogsRequest, organizationId, user);
        MessageMonitorFilter messageMonitorFilter = this.messageMonitorFilterMapper.getByIdAndOrganizationId(getMessageProcessingLogsRequest.getMessageMonitorFilterId(), organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format(
                "Cannot find MessageMonitorFilter by id %s",
                getMessageProcessingLogsRequest.getMessageMonitorFilterId()
            ));
        } else {
            if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
                throw new ApplicationException(String.format("User %s is not allowed to get Message Processing Logs related to this filter", user.getName()));
            }
        }

        // The defaults are computed even when the request supplies dates, because the response
        // returns them either way.
        Date defaultToDate = new Date();
        Date defaultFromDate = MessageMonitorFilterPeriod.getDateByValue(messageMonitorFilter.getPeriod(), defaultToDate);

        Date fromDate;
        Date toDate;

        // Both ends are needed together; a request with only one date falls back to the default
        // window for both.
        if (getMessageProcessingLogsRequest.getFromDate() != null && getMessageProcessingLogsRequest.getToDate() != null) {
            fromDate = getMessageProcessingLogsRequest.getFromDate();
            toDate = getMessageProcessingLogsRequest.getToDate();
        } else {
            fromDate = defaultFromDate;
            toDate = defaultToDate;
        }

        // The agent is loaded by id alone, after the filter itself was matched to the
        // organization.
        Agent agent = this.agentMapper.getById(messageMonitorFilter.getAgentId());

        // Page numbers below 1 count as page 1. Example: page 3 gives skip (3 - 1) * 500 = 1000.
        int pageNumber = Math.max(getMessageProcessingLogsRequest.getPageNumber(), 1);

        int skip = (pageNumber - 1) * MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER;

        MessageMonitorFilterData messageMonitorFilterData = MessageMonitorFilterStructMapper.INSTANCE.
            transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter);

        List<MessageProcessingLog> messageProcessingLogs = new ArrayList<>();
        RequestContext requestContext = requestContextCreationService.createRequestContext(
            agent,
            messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId()
        );
        Integer totalMessagesCount;
        // Both header name and value must be non-empty for the custom-header path; with either
        // missing, the header fields are ignored and the standard path runs.
        if (StringUtils.isNotEmpty(getMessageProcessingLogsRequest.getCustomHeaderName())
            && StringUtils.isNotEmpty(getMessageProcessingLogsRequest.getCustomHeaderValue())) {
            // This expression holds only the header name and value, so the filter's restrictions
            // and the request's other fields are applied in memory below instead.
            String filterParameter = String.format(
                "Name eq '%s' and Value eq '%s'",
                escapeFilterValue(getMessageProcessingLogsRequest.getCustomHeaderName()),
                escapeFilterValue(getMessageProcessingLogsRequest.getCustomHeaderValue())
            );
            Pair<List<MessageProcessingLog>, Integer> messageProcessingLogsPair = this.messageProcessingLogClient
                .getMessageProcessingLogsByCustomHeader(
                    requestContext,
                    MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER,
                    skip,
                    filterParameter
                );
            totalMessagesCount = messageProcessingLogsPair.getRight();
            List<MessageProcessingLog> messageProcessingLogsByCustomHeader = messageProcessingLogsPair.getLeft();
            // Each entry must satisfy both the request criteria and the filter's scope; each
            // rejected entry lowers the total by one. Only this page's rejections are subtracted,
            // so a remote total of 1200 with 30 rejections on this page is reported as 1170.
            for (MessageProcessingLog messageProcessingLog : messageProcessingLogsByCustomHeader) {
                if (checkIfMessageProcessingLogSatisfyFilter(messageProcessingLog, messageMonitorFilterData, getMessageProcessingLogsRequest, fromDate, toDate)
                    && isMessageProcessingLogInFilterScope(messageProcessingLog, messageMonitorFilter)) {
                    messageProcessingLogs.add(messageProcessingLog);
                } else {
                    totalMessagesCount--;
                }
            }
            // Expansion re-fetches the kept logs by GUID with custom headers included and replaces
            // the list.
            if (expandCustomHeaders) {
                messageProcessingLogs = getMessageProcessingLogsWithCustomHeaders(messageProcessingLogs, requestContext);
            }
        } else {
            // The standard path sends every restriction to the remote service; this call throws
            // ApplicationException when requested iFlows, sender, receiver or custom status fall
            // outside what the filter allows.
            String filterParameter = buildFilterParameter(
                messageMonitorFilterData,
                fromDate,
                toDate,
                getMessageProcessingLogsRequest.getIflowNames(),
                getMessageProcessingLogsRequest.getStatuses(),
                getMessageProcessingLogsRequest.getCorrelationId(),
                getMessageProcessingLogsRequest.getSender(),
                getMessageProcessingLogsRequest.getReceiver(),
                getMessageProcessingLogsRequest.getCustomStatus(),
                getMessageProcessingLogsRequest.getMessageGuid(),
                getMessageProcessingLogsRequest.getApplicationMessageId(),
                getMessageProcessingLogsRequest.getApplicationMessageType()
            );
            // The total comes from the remote service for the whole expression, not just this
            // page.
            Pair<List<MessageProcessingLog>, Integer> messageProcessingLogsPair = this.messageProcessingLogClient
                .getMessageProcessingLogsByFilter(requestContext, MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER, skip, filterParameter, expandCustomHeaders);
            messageProcessingLogs = messageProcessingLogsPair.getLeft();
            totalMessagesCount = messageProcessingLogsPair.getRight();
        }

        GetMessageProcessingLogsResponse getMessageProcessingLogsResponse = new GetMessageProcessingLogsResponse();
        getMessageProcessingLogsResponse.setMessageProcessingLogs(messageProcessingLogs);
        getMessageProcessingLogsResponse.setTotalMessagesCount(totalMessagesCount);
        getMessageProcessingLogsResponse.setCurrentPageNumber(pageNumber);
        // Ceiling division by the page size: 1000 messages give 2 pages, 1001 give 3, and 0 gives
        // 0.
        if (getMessageProcessingLogsResponse.getTotalMessagesCount() % MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER == 0) {
            getMessageProcessingLogsResponse.setTotalPagesCount(getMessageProcessingLogsResponse.getTotalMessagesCount() / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER);
        } else {
            getMessageProcessingLogsResponse.setTotalPagesCount(getMessageProcessingLogsResponse.getTotalMessagesCount() / MAX_MESSAGE_PROCESSING_LOGS_ON_PAGE_NUMBER + 1);
        }
        // The default window is returned even when the request's own dates drove the query.
        getMessageProcessingLogsResponse.setDefaultFromDate(defaultFromDate);
        getMessageProcessingLogsResponse.setDefaultToDate(defaultToDate);

        return getMessageProcessingLogsResponse;
    }

    /**
     * Lists the metadata and full access role names of every unrestricted filter in the
     * organization, two per filter. Filters with restrictAccessByUserRole set are left out because
     * isUserAllowedToGetMessageMonitorFilter grants them by the operator role instead.
     */
    public List<String> getAllMessageMonitorFilterRoles(String organizationId) {
        log.debug("#getAllMessageMonitorFilterRoles(String organizationId): {}", organizationId);
        MessageMonitorFilterSearchCriteria messageMonitorFilterSearchCriteria = new MessageMonitorFilterSearchCriteria(organizationId);
        List<MessageMonitorFilter> messageMonitorFilters = this.messageMonitorFilterDao
            .searchByCriteria(messageMonitorFilterSearchCriteria, false);

        List<String> messageMonitorFilterRoles = new ArrayList<>();
        for (MessageMonitorFilter messageMonitorFilter : messageMonitorFilters) {
            if (!messageMonitorFilter.isRestrictAccessByUserRole()) {
                messageMonitorFilterRoles.add(messageMonitorFilter.getMetadataAccessRole());
                messageMonitorFilterRoles.add(messageMonitorFilter.getFullAccessRole());
            }
        }

        return messageMonitorFilterRoles;
    }

    /**
     * Builds the detail view for one message of a filter: payload entries for users with full
     * access, then GUID, correlation id, error text for failed or abandoned messages, custom
     * headers and, for DEBUG or TRACE runs, a link to the run's logs. The filter and message
     * checks throw; everything from the GUID onward is best effort and stops at the first failure.
     */
    public GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinks(
        String id,
        String messageGuid,
        String organizationId,
        User user
    ) {
        log.debug("#getAttachmentsMetadataAndLinks(String id, String messageGuid, String organizationId, User user): {}, {}, {}, {}", id, messageGuid, organizationId, user);
        MessageMonitorFilter messageMonitorFilter = this.messageMonitorFilterMapper.getByIdAndOrganizationId(id, organizationId);
        if (messageMonitorFilter == null) {
            throw new ApplicationException(String.format(
                "Cannot find MessageMonitorFilter by id %s",
                id
            ));
        }

        if (!isUserAllowedToGetMessageMonitorFilter(user, messageMonitorFilter)) {
            throw new ApplicationException(String.format("User %s is not allowed to get this Message Monitor Filter", user.getName()));
        }

        Agent agent = this.agentMapper.getById(messageMonitorFilter.getAgentId());
        String runtimeLocationId = messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId();
        RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        MessageProcessingLog messageProcessingLog = this.messageProcessingLogClient
            .getMessageProcessingLogByGuid(requestContext, messageGuid);
        // A message outside the filter's artifacts, sender or receiver is reported as unavailable,
        // the same as a missing one.
        if (messageProcessingLog == null || !isMessageProcessingLogInFilterScope(messageProcessingLog, messageMonitorFilter)) {
            throw new ApplicationException(String.format(
                "Message %s is not available for Message Monitor Filter %s",
                messageGuid,
                messageMonitorFilter.getName()
            ));
        }

        GetAttachmentsMetadataAndLinksResponse getAttachmentsMetadataAndLinksResponse = new GetAttachmentsMetadataAndLinksResponse();

        // A user holding only the metadata access role passes the filter access check above but
        // fails here, and gets the message details with an empty payload list.
        if (!user.hasUserRole(UserRole.IRT_ADMIN.getName())
            && !user.hasUserRole(UserRole.IRT_CONFIGURATOR.getName())
            && !user.hasUserRole(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName())
            && !user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole())) {

            log.debug("User {} is not allowed to get attachments of {} Message Monitor Filter", user.getName(), messageMonitorFilter.getName());
            getAttachmentsMetadataAndLinksResponse.setAdditionalPayloadEntries(new ArrayList<>());
        } else {
            List<AdditionalPayloadEntry> additionalPayloadEntries = new ArrayList<>();
            // Payload entries gather up to three sources in order: MPL attachments, message store
            // entries and, on the default runtime, data store entries.
            additionalPayloadEntries.addAll(this.messageProcessingLogClient.getAttachmentsMetadata(requestContext, messageGuid));
            additionalPayloadEntries.addAll(this.messageProcessingLogClient.getMessageStoreEntriesPayloads(requestContext, messageGuid));
            // Data store entries are queried only when the filter's runtime location is blank or
            // equals the agent's default runtime location.
            if (StringUtils.isBlank(messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId())
                || StringUtils.equals(messageMonitorFilter.getDeserializedAdditionalData().getRuntimeLocationId(), agent.getDefaultRuntimeLocationId())) {
                additionalPayloadEntries.addAll(this.dataStoreEntriesClient.getDataStoreEntriesByMessageId(requestContext, messageGuid));
            }
            getAttachmentsMetadataAndLinksResponse.setAdditionalPayloadEntries(additionalPayloadEntries);
        }

        // Failures from here on are logged and swallowed: fields set before the failure stay,
        // later ones stay unset, and the response is still returned.
        try {
            getAttachmentsMetadataAndLinksResponse.setMessageGuid(messageProcessingLog.getMessageGuid());
            getAttachmentsMetadataAndLinksResponse.setCorrelationId(messageProcessingLog.getCorrelationId());
            // Error text is fetched only for these two statuses; other statuses leave the error
            // message unset.
            if ("FAILED".equals(messageProcessingLog.getStatus()) || "ABANDONED".equals(messageProcessingLog.getStatus())) {
                String errorInformationValue = messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLog.getMessageGuid());
                getAttachmentsMetadataAndLinksResponse.setErrorMessage(errorInformationValue);
            }

            List<CustomHeaderProperty> customHeaders = this.messageProcessingLogClient.getCustomHeaderProperties(requestContext, messageGuid);
            getAttachmentsMetadataAndLinksResponse.setCustomHeaderProperties(customHeaders);

            List<MessageProcessingLogRun> runsMetadata = this.messageProcessingLogClient.getRunsMetadata(requestContext, messageGuid);
            // With no runs there is no log link; the response is returned as filled so far.
            if (CollectionUtils.isEmpty(runsMetadata)) {
                return getAttachmentsMetadataAndLinksResponse;
            }
            // Only the first run in the client's list is considered.
            MessageProcessingLogRun messageProcessingLogRun = runsMetadata.get(0);

            // A logs link is built only for DEBUG or TRACE runs; other levels return without one.
            if (!messageProcessingLogRun.getLogLevel().equals("DEBUG") && !messageProcessingLogRun.getLogLevel().equals("TRACE")) {
                return getAttachmentsMetadataAndLinksResponse;
            }

            // The artifact is looked up on the filter's runtime location, which may be blank.
            IntegrationContent runtimeArtifact = this.cpiRuntimeArtifactService
                .getRuntimeArtifact(messageProcessingLog.getIntegrationFlowName(), runtimeLocationId, agent);

            String logsLink = buildLogsLink(
                agent,
                messageGuid,
                messageProcessingLog,
                messageProcessingLogRun,
                runtimeArtifact
            );

            getAttachmentsMetadataAndLinksResponse.setLogsLink(logsLink);
        } catch (Exception ex) {
            log.warn(String.format("Cannot add additional information for messageProcessingLog %s", messageGuid), ex);
        }

        return getAttachmentsMetadataAndLinksResponse;
    }

    /**
     * Downloads one payload by the request's payload type, using the agent and runtime location
     * passed in; this method makes no filter or user check.
     */
    public byte[] getAttachment(DownloadAttachmentRequest downloadAttachmentRequest, String agentId, String runtimeLocationId, String organizationId) {
        log.debug("#getAttachment(DownloadAttachmentRequest downloadAttachmentRequest, String agentId, String organizationId): {}, {}, {}", downloadAttachmentRequest, agentId, organizationId);
        Agent agent = this.agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent, runtimeLocationId);

        byte[] persistedAttachment;
        // A payload type without a case raises IncompatibleClassChangeError, an Error rather than
        // an Exception, so catch (Exception) blocks don't intercept it.
        switch (downloadAttachmentRequest.getPayloadType()) {
            case PERSISTED_MESSAGE ->
                persistedAttachment = this.messageProcessingLogClient.getPersistedAttachment(requestContext, downloadAttachmentRequest.getAttachmentId());
            case MPL_ATTACHMENT ->
                persistedAttachment = this.messageProcessingLogClient.getAttachment(requestContext, downloadAttachmentRequest.getAttachmentId());
            case DATA_STORE_ENTRY -> {
                DataStoreEntryPayload dataStoreEntryPayload = this.dataStoreEntriesClient
                    .getDataStoreEntryPayload(
                        requestContext,
                        downloadAttachmentRequest.getAttachmentId(),
                        downloadAttachmentRequest.getAttachmentName(),
                        downloadAttachmentRequest.getIntegrationFlow(),
                        downloadAttachmentRequest.getDataStoreEntryType()
                    );
                // For data store entries the payload object's full archive is what gets returned.
                persistedAttachment = dataStoreEntryPayload.getFullArchive();
            }
            default -> throw new IncompatibleClassChangeError();
        }

        return persistedAttachment;
    }

    /**
     * Re-fetches logs by GUID with custom headers expanded; an empty input returns an empty list
     * without a remote call.
     */
    private List<MessageProcessingLog> getMessageProcessingLogsWithCustomHeaders(List<MessageProcessingLog> messageProcessingLogs, RequestContext requestContext) {
        List<MessageProcessingLog> messageProcessingLogsWithCustomHeaders = new ArrayList<>();

        if (messageProcessingLogs.isEmpty()) {
            return messageProcessingLogsWithCustomHeaders;
        }

        // Collecting into a set merges duplicate GUIDs and keeps no order, so the result's order
        // is the client's, not the input's.
        Set<String> messageGuids = messageProcessingLogs.stream().map(MessageProcessingLog::getMessageGuid).collect(Collectors.toSet());
        messageProcessingLogsWithCustomHeaders = messageProcessingLogClient.getMessageProcessingLogsByMessageGuids(requestContext, messageGuids, true);

        return messageProcessingLogsWithCustomHeaders;
    }

    /**
     * Builds the readable condition from the filter's data alone, with no date part; the same
     * value is passed as filter value and argument, so the equality checks in
     * buildMainPartOfFilter can't fail. Example: statuses [FAILED] and sender S give " and Status
     * eq 'FAILED' and Sender eq 'S'", which becomes Status eq 'FAILED' and Sender eq 'S'.
     */
    private String buildFilteringCondition(MessageMonitorFilterData messageMonitorFilterData) {
        String filterParameter = buildMainPartOfFilter(
            messageMonitorFilterData,
            messageMonitorFilterData.getSender(),
            messageMonitorFilterData.getReceiver(),
            messageMonitorFilterData.getCustomStatus()
        );

        filterParameter = filterParameter.trim();

        // Every clause starts with " and ", so after trimming the first one begins with "and "; an
        // empty condition stays empty.
        if (filterParameter.startsWith("and ")) {
            filterParameter = filterParameter.replaceFirst("and ", "");
        }
        return filterParameter;
    }

    /**
     * Copies the request onto the filter and replaces its additional data with a new object
     * holding artifacts, agent system id, statuses and runtime location, so on update any
     * additional-data field not set here goes back to its default. serializeAdditionalData runs
     * last so it sees the new object.
     */
    private void fillMessageMonitorFilterFields(
        MessageMonitorFilterRequest messageMonitorFilterRequest,
        String agentSystemId,
        String organizationId,
        MessageMonitorFilter messageMonitorFilter
    ) {
        messageMonitorFilter.setAgentId(messageMonitorFilterRequest.getAgentId());
        messageMonitorFilter.setName(messageMonitorFilterRequest.getName());
        messageMonitorFilter.setPeriod(messageMonitorFilterRequest.getPeriod());
        messageMonitorFilter.setStrategy(messageMonitorFilterRequest.getStrategy());
        messageMonitorFilter.setSender(messageMonitorFilterRequest.getSender());
        messageMonitorFilter.setReceiver(messageMonitorFilterRequest.getReceiver());
        messageMonitorFilter.setCustomStatus(messageMonitorFilterRequest.getCustomStatus());
        messageMonitorFilter.setRestrictAccessByUserRole(messageMonitorFilterRequest.isRestrictAccessByUserRole());
        messageMonitorFilter.setOrganizationId(organizationId);

        MessageMonitorFilter.AdditionalData deserializedAdditionalData = new MessageMonitorFilter.AdditionalData();
        deserializedAdditionalData.setArtifacts(messageMonitorFilterRequest.getArtifacts());
        deserializedAdditionalData.setAgentSystemId(agentSystemId);
        deserializedAdditionalData.setStatuses(messageMonitorFilterRequest.getStatuses());
        deserializedAdditionalData.setRuntimeLocationId(messageMonitorFilterRequest.getRuntimeLocationId());

        messageMonitorFilter.setDeserializedAdditionalData(deserializedAdditionalData);
        messageMonitorFilter.serializeAdditionalData();
    }

    /**
     * Count-path overload: only the window, filter data, sender, receiver and custom status are
     * given; iFlow names, statuses, correlation id, GUID and application message fields are null.
     */
    private String buildFilterParameter(
        MessageMonitorFilterData messageMonitorFilterData,
        Date fromDate,
        Date toDate,
        String sender,
        String receiver,
        String customStatus
    ) {
        return buildFilterParameter(
            messageMonitorFilterData,
            fromDate,
            toDate,
            null,
            null,
            null,
            sender,
            receiver,
            customStatus,
            null,
            null,
            null
        );
    }

    /**
     * Joins the date window with the main clauses; the date part has no leading "and" while each
     * main clause starts with " and ", so plain concatenation yields one expression such as LogEnd
     * ge datetime'…' and LogStart le datetime'…' and Status eq 'FAILED'.
     */
    private String buildFilterParameter(
        MessageMonitorFilterData messageMonitorFilterData,
        Date fromDate,
        Date toDate,
        List<String> iFlowNames,
        List<MessageMonitorFilterStatus> statuses,
        String correlationId,
        String sender,
        String receiver,
        String customStatus,
        String messageGuid,
        String applicationMessageId,
        String applicationMessageType
    ) {
        String datePartOfFilter = buildDatePartOfFilter(fromDate, toDate);

        String mainPartOfFilter = buildMainPartOfFilter(
            messageMonitorFilterData,
            iFlowNames,
            statuses,
            correlationId,
            sender,
            receiver,
            customStatus,
            messageGuid,
            applicationMessageId,
            applicationMessageType
        );

        return String.format("%s%s", datePartOfFilter, mainPartOfFilter);
    }

    /**
     * Selects logs whose run overlaps the window rather than ones that started inside it: a run
     * that began before fromDate but ended after it is included.
     */
    private String buildDatePartOfFilter(Date fromDate, Date toDate) {
        StringBuilder filterBuilder = new StringBuilder();
        // Times are rendered in GMT to the second, so milliseconds are dropped; a window end at
        // 12:00:30.900 is sent as T12:00:30. FastDateFormat instances can be shared across
        // threads.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"));

        String toDateFormatted = dateFormat.format(toDate);
        String fromDateFormatted = dateFormat.format(fromDate);

        filterBuilder.append(String.format(
            "LogEnd ge datetime'%s' and LogStart le datetime'%s'",
            fromDateFormatted,
            toDateFormatted
        ));
        return filterBuilder.toString();
    }

    /**
     * Overload for the readable condition: only sender, receiver and custom status are passed, the
     * rest are null.
     */
    private String buildMainPartOfFilter(
        MessageMonitorFilterData messageMonitorFilterData,
        String sender,
        String receiver,
        String customStatus
    ) {
        return buildMainPartOfFilter(
            messageMonitorFilterData,
            null,
            null,
            null,
            sender,
            receiver,
            customStatus,
            null,
            null,
            null
        );
    }

    /**
     * Appends clauses in a fixed order: statuses, artifacts, correlation id, sender, receiver,
     * custom status, message GUID, application message ID and type. Each starts with " and ";
     * string values go through escapeFilterValue, while status values are written from the enum
     * without it.
     */
    private String buildMainPartOfFilter(
        MessageMonitorFilterData messageMonitorFilterData,
        List<String> iFlowNames,
        List<MessageMonitorFilterStatus> statuses,
        String correlationId,
        String sender,
        String receiver,
        String customStatus,
        String messageGuid,
        String applicationMessageId,
        String applicationMessageType
    ) {
        StringBuilder filterBuilder = new StringBuilder();
        // null means no status clause; an empty list also adds nothing, since buildStatusesString
        // returns an empty string for it.
        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = defineMessageMonitorFilterStatuses(
            statuses,
            messageMonitorFilterData.getStatuses()
        );
        if (resolvedMessageMonitorFilterStatuses != null) {
            filterBuilder.append(buildStatusesString(resolvedMessageMonitorFilterStatuses));
        }

        // Four strategy cases: SELECTED_ARTIFACTS without requested iFlows uses all the filter's
        // artifacts; ALL_ARTIFACTS with requested iFlows uses those; SELECTED_ARTIFACTS with
        // requested iFlows uses them only if all are among the filter's artifacts; ALL_ARTIFACTS
        // without any adds no artifact clause.
        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isEmpty(iFlowNames)) {
            addIntegrationArtifactNamesToTheFilterBuilder(
                Utils.getValuesList(messageMonitorFilterData.getArtifacts(), MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName),
                filterBuilder
            );
        } else if (MessageMonitorFilterStrategy.ALL_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isNotEmpty(iFlowNames)) {
            addIntegrationArtifactNamesToTheFilterBuilder(
                iFlowNames,
                filterBuilder
            );
        } else if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy()) && CollectionUtils.isNotEmpty(iFlowNames)) {
            List<String> messageMonitorFilterArtifactNames = Utils.getValuesList(
                messageMonitorFilterData.getArtifacts(),
                MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName
            );
            // Example: filter artifacts [A, B] and requested [A, C] fail because C is outside;
            // requested [B] passes and narrows the query to B.
            if (!messageMonitorFilterArtifactNames.containsAll(iFlowNames)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with some of the IFlows from the list: %s",
                    messageMonitorFilterData.getName(),
                    iFlowNames.toString()
                ));
            }
            addIntegrationArtifactNamesToTheFilterBuilder(
                iFlowNames,
                filterBuilder
            );
        }

        // The correlation id comes only from the request; the filter has none of its own to check
        // it against.
        if (StringUtils.isNotBlank(correlationId)) {
            filterBuilder.append(String.format(" and CorrelationId eq '%s'", escapeFilterValue(correlationId)));
        }

        // The clause comes only from the sender argument: when it's blank nothing is added even if
        // the filter has a sender, and when both are set they must be equal or the call fails.
        // Receiver and custom status below follow the same rule.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getSender()) && StringUtils.isNotBlank(sender)) {
            if (!messageMonitorFilterData.getSender().equals(sender)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with sender %s",
                    messageMonitorFilterData.getName(),
                    sender
                ));
            }
            filterBuilder.append(String.format(" and Sender eq '%s'", escapeFilterValue(sender)));
        } else if (StringUtils.isNotBlank(sender)) {
            filterBuilder.append(String.format(" and Sender eq '%s'", escapeFilterValue(sender)));
        }

        // Receiver comparison is exact and case-sensitive, as String.equals is.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getReceiver()) && StringUtils.isNotBlank(receiver)) {
            if (!messageMonitorFilterData.getReceiver().equals(receiver)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with receiver %s",
                    messageMonitorFilterData.getName(),
                    receiver
                ));
            }
            filterBuilder.append(String.format(" and Receiver eq '%s'", escapeFilterValue(receiver)));
        } else if (StringUtils.isNotBlank(receiver)) {
            filterBuilder.append(String.format(" and Receiver eq '%s'", escapeFilterValue(receiver)));
        }

        // Custom status is compared the same exact way, and a mismatch names the filter in the
        // error.
        if (StringUtils.isNotBlank(messageMonitorFilterData.getCustomStatus()) && StringUtils.isNotBlank(customStatus)) {
            if (!messageMonitorFilterData.getCustomStatus().equals(customStatus)) {
                throw new ApplicationException(String.format(
                    "Message Monitor Filter '%s' is not allowed to work with custom status %s",
                    messageMonitorFilterData.getName(),
                    customStatus
                ));
            }
            filterBuilder.append(String.format(" and CustomStatus eq '%s'", escapeFilterValue(customStatus)));
        } else if (StringUtils.isNotBlank(customStatus)) {
            filterBuilder.append(String.format(" and CustomStatus eq '%s'", escapeFilterValue(customStatus)));
        }

        // These request-only fields have no counterpart on the filter and become exact-match
        // clauses when not blank.
        if (StringUtils.isNotBlank(messageGuid)) {
            filterBuilder.append(String.format(" and MessageGuid eq '%s'", escapeFilterValue(messageGuid)));
        }

        if (StringUtils.isNotBlank(applicationMessageId)) {
            filterBuilder.append(String.format(" and ApplicationMessageId eq '%s'", escapeFilterValue(applicationMessageId)));
        }

        if (StringUtils.isNotBlank(applicationMessageType)) {
            filterBuilder.append(String.format(" and ApplicationMessageType eq '%s'", escapeFilterValue(applicationMessageType)));
        }

        return filterBuilder.toString();
    }

    // Doubles single quotes so a value stays inside its OData string literal
    private static String escapeFilterValue(String value) {
        // Example: it's becomes it''s; StringUtils.replace returns null for a null value.
        return StringUtils.replace(value, "'", "''");
    }

    /**
     * Chooses the statuses to filter on. With N supported statuses: if the request shares none
     * with the filter and the filter has fewer than N, the filter's list is used; otherwise the
     * intersection, or null when it holds all N. Example: filter {A, B}, request {A} gives [A];
     * request {C} or none gives [A, B]. The filter's list has to be non-null, since HashSet's
     * constructor rejects null.
     */
    private List<MessageMonitorFilterStatus> defineMessageMonitorFilterStatuses(
        List<MessageMonitorFilterStatus> statuses,
        List<MessageMonitorFilterStatus> messageMonitorFilterStatuses
    ) {
        Set<MessageMonitorFilterStatus> statusesIntersection = SetUtils.intersection(
            new HashSet<>(messageMonitorFilterStatuses),
            new HashSet<>(ListUtils.defaultIfNull(statuses, new LinkedList<>()))
        );

        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = null;
        // A request sharing no status with the filter is ignored rather than turning into an empty
        // match, so it can neither widen nor empty the filter's set.
        if (statusesIntersection.isEmpty() && messageMonitorFilterStatuses.size() != MessageMonitorFilterStatus.supportedStatuses().size()) {
            resolvedMessageMonitorFilterStatuses = messageMonitorFilterStatuses;
        } else if (statusesIntersection.size() != MessageMonitorFilterStatus.supportedStatuses().size()) {
            resolvedMessageMonitorFilterStatuses = new ArrayList<>(statusesIntersection);
        }

        return resolvedMessageMonitorFilterStatuses;
    }

    /**
     * Writes " and (IntegrationArtifact/Id eq 'A' or IntegrationArtifact/Id eq 'B')" by appending
     * " or " after every name and replacing the last one with ")". Needs at least one name; with
     * none there is no trailing " or " of its own to replace.
     */
    private void addIntegrationArtifactNamesToTheFilterBuilder(List<String> integrationArtifactNames, StringBuilder filterBuilder) {
        filterBuilder.append(" and (");
        for (String iFlowNameIntegrationArtifactName : integrationArtifactNames) {
            filterBuilder.append(String.format("IntegrationArtifact/Id eq '%s' or ", escapeFilterValue(iFlowNameIntegrationArtifactName)));
        }
        // lastIndexOf finds the separator added after the final name; 4 is the length of " or ".
        int lastOrIndex = filterBuilder.lastIndexOf(" or ");
        filterBuilder.replace(lastOrIndex, lastOrIndex + 4, ")");
    }

    /**
     * Zero statuses give "", one gives " and Status eq 'A'", several give " and (Status eq 'A' or
     * Status eq 'B' or Status eq 'C')", the parentheses keeping the ors grouped against the
     * surrounding ands.
     */
    private String buildStatusesString(List<MessageMonitorFilterStatus> messageMonitorFilterStatuses) {
        StringBuilder stringBuilder = new StringBuilder();
        if (messageMonitorFilterStatuses.size() == 0) {
            return "";
        } else if (messageMonitorFilterStatuses.size() == 1) {
            stringBuilder.append(String.format(" and Status eq '%s'", messageMonitorFilterStatuses.get(0)));
        } else {
            stringBuilder.append(String.format(" and (Status eq '%s' or", messageMonitorFilterStatuses.get(0)));
            for (int ind = 1; ind < messageMonitorFilterStatuses.size() - 1; ind++) {
                stringBuilder.append(String.format(" Status eq '%s' or", messageMonitorFilterStatuses.get(ind)));
            }
            stringBuilder.append(String.format(" Status eq '%s')", messageMonitorFilterStatuses.get(messageMonitorFilterStatuses.size() - 1)));
        }

        return stringBuilder.toString();
    }

    /**
     * In-memory counterpart of the remote filter for the custom-header path, with both window ends
     * inclusive as in buildDatePartOfFilter. It checks iFlow names, resolved statuses, correlation
     * id, sender, receiver, message GUID and application message ID; the request's custom status
     * and application message type are not checked here.
     */
    private boolean checkIfMessageProcessingLogSatisfyFilter(
        MessageProcessingLog messageProcessingLog,
        MessageMonitorFilterData messageMonitorFilterData,
        GetMessageProcessingLogsRequest request,
        Date fromDate,
        Date toDate
    ) {
        if (messageProcessingLog.getLogEnd().before(fromDate)) {
            return false;
        }

        if (messageProcessingLog.getLogStart().after(toDate)) {
            return false;
        }

        // Requested iFlow names are checked only for membership; whether the log lies within the
        // filter's artifacts is left to isMessageProcessingLogInFilterScope.
        if (CollectionUtils.isNotEmpty(request.getIflowNames()) && !request.getIflowNames().contains(messageProcessingLog.getIntegrationFlowName())) {
            return false;
        }

        List<MessageMonitorFilterStatus> resolvedMessageMonitorFilterStatuses = defineMessageMonitorFilterStatuses(
            request.getStatuses(),
            messageMonitorFilterData.getStatuses()
        );
        // An empty or null resolved list means no status restriction; otherwise the log's status
        // string must equal one enum's toString.
        if (CollectionUtils.isNotEmpty(resolvedMessageMonitorFilterStatuses)) {
            List<String> resolvedMessageMonitorFilterStatusStringValues = Utils.getValuesList(
                resolvedMessageMonitorFilterStatuses,
                Enum::toString
            );
            if (!resolvedMessageMonitorFilterStatusStringValues.contains(messageProcessingLog.getStatus())) {
                return false;
            }
        }

        // Empty request values skip their check; a set value must equal the log's field exactly.
        if (StringUtils.isNotEmpty(request.getCorrelationId())
            && !request.getCorrelationId().equals(messageProcessingLog.getCorrelationId())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getSender())
            && !request.getSender().equals(messageProcessingLog.getSender())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getReceiver())
            && !request.getReceiver().equals(messageProcessingLog.getReceiver())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getMessageGuid())
            && !request.getMessageGuid().equals(messageProcessingLog.getMessageGuid())) {
            return false;
        }

        if (StringUtils.isNotEmpty(request.getApplicationMessageId())
            && !request.getApplicationMessageId().equals(messageProcessingLog.getApplicationMessageId())) {
            return false;
        }

        return true;
    }

    /**
     * Builds a link from the agent URL, its prefix, the monitoring MessageProcessingRun path and
     * the text of a JSON object describing the run, appended as it is.
     */
    private String buildLogsLink(
        Agent agent,
        String messageGuid,
        MessageProcessingLog messageProcessingLog,
        MessageProcessingLogRun messageProcessingLogRun,
        IntegrationContent runtimeArtifact
    ) {
        StringBuilder logsLinkBuilder = new StringBuilder(agent.getUrl());
        logsLinkBuilder
            .append(agent.getItspacesPrefix())
            .append("/shell/monitoring/MessageProcessingRun/");

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("messageProcessingLog", messageGuid);
        jsonObject.put("ArtifactType", runtimeArtifact.getType());
        jsonObject.put("IFlow", messageProcessingLog.getIntegrationFlowName());
        jsonObject.put("RunId", messageProcessingLogRun.getId());
        jsonObject.put("LogLevel", messageProcessingLogRun.getLogLevel());
        jsonObject.put("Status", messageProcessingLogRun.getOverallState());
        // FastDateFormat.getInstance(pattern, locale) uses the JVM's default time zone, so these
        // times follow the server's zone, unlike the GMT times in buildDatePartOfFilter; the US
        // locale keeps English month names.
        FastDateFormat dateFormat = FastDateFormat.getInstance("MMMM dd, yyyy, HH:mm:ss", Locale.US);
        jsonObject.put("LogStart", dateFormat.format(messageProcessingLogRun.getRunStart()));
        jsonObject.put("LogEnd", dateFormat.format(messageProcessingLogRun.getRunStop()));
        jsonObject.put("DeployedOn", dateFormat.format(runtimeArtifact.getDeployedOn()));
        logsLinkBuilder.append(jsonObject.toString());

        return logsLinkBuilder.toString();
    }

    /**
     * Checks only the filter's artifact list (for SELECTED_ARTIFACTS), sender and receiver;
     * statuses, custom status and dates are not part of scope. Example: a filter on artifacts [A]
     * with sender S rejects a log from iFlow A whose sender is T.
     */
    private boolean isMessageProcessingLogInFilterScope(MessageProcessingLog messageProcessingLog, MessageMonitorFilter messageMonitorFilter) {
        MessageMonitorFilterData messageMonitorFilterData = MessageMonitorFilterStructMapper.INSTANCE.
            transformMessageMonitorFilterToMessageMonitorFilterData(messageMonitorFilter);
        if (MessageMonitorFilterStrategy.SELECTED_ARTIFACTS.equals(messageMonitorFilterData.getStrategy())) {
            List<String> artifactNames = Utils.getValuesList(
                messageMonitorFilterData.getArtifacts(),
                MessageMonitorFilter.MessageMonitorRuntimeArtifact::getName
            );
            if (!artifactNames.contains(messageProcessingLog.getIntegrationFlowName())) {
                return false;
            }
        }
        if (StringUtils.isNotBlank(messageMonitorFilterData.getSender())
            && !messageMonitorFilterData.getSender().equals(messageProcessingLog.getSender())) {
            return false;
        }
        if (StringUtils.isNotBlank(messageMonitorFilterData.getReceiver())
            && !messageMonitorFilterData.getReceiver().equals(messageProcessingLog.getReceiver())) {
            return false;
        }
        return true;
    }

    /**
     * Admins and configurators always pass. Otherwise a filter restricted by user role needs the
     * monitoring operator role, and an unrestricted filter needs its metadata or its full access
     * role among the user's filter roles.
     */
    private boolean isUserAllowedToGetMessageMonitorFilter(User user, MessageMonitorFilter messageMonitorFilter) {
        boolean userHasMonitoringRoles = messageMonitorFilter.isRestrictAccessByUserRole() ?
            user.hasUserRole(UserRole.GARRAVAN_MESSAGE_MONITORING_OPERATOR.getName()) :
            user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getMetadataAccessRole())
                || user.getMessageMonitorFilterRoles().contains(messageMonitorFilter.getFullAccessRole());

        return user.hasUserRole(UserRole.IRT_ADMIN.getName())
            || user.hasUserRole(UserRole.IRT_CONFIGURATOR.getName())
            || userHasMonitoringRoles;
    }

    /**
     * Edge runtime path: deployed artifacts come from the web API client for the given runtime
     * location, and only tracked objects recorded for that same location can be added as
     * NOT_DEPLOYED.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact>
            aggregateMessageMonitorRuntimeArtifactsForEdgeIntegrationCell(List<TrackedObject> trackedObjects, Map<String, String> iFlowTechnicalNameToPackageTechnicalName, String runtimeLocationId, Agent agent) {
        log.debug("#aggregateMessageMonitorRuntimeArtifactsForEdgeIntegrationCell: trackedObjects size={}, runtimeLocationId={}", trackedObjects.size(), runtimeLocationId);
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorRuntimeArtifacts = new ArrayList<>();
        List<String> deployedIFlowNames = new ArrayList<>();

        RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        List<IntegrationContent> integrationContents = this.integrationContentWebApiClient.getAllIntegrationRuntimeArtifacts(requestContext);
        populateDeployedArtifacts(deployedIFlowNames, messageMonitorRuntimeArtifacts, iFlowTechnicalNameToPackageTechnicalName, integrationContents);

        // Tracked objects of other runtime locations, including default-runtime ones with no
        // location, are left out of the NOT_DEPLOYED candidates.
        List<TrackedObject> trackedObjectsDeployedInEdgeIntegrationCell = trackedObjects
            .stream()
            .filter(trackedObject -> runtimeLocationId.equals(trackedObject.getDeserializedAdditionalData().getRuntimeLocationId()))
            .toList();

        log.debug("trackedObjectsDeployedInEdgeIntegrationCell size={}", trackedObjectsDeployedInEdgeIntegrationCell.size());

        return populateNotDeployedArtifacts(messageMonitorRuntimeArtifacts, deployedIFlowNames, trackedObjectsDeployedInEdgeIntegrationCell);
    }

    /**
     * Appends to and returns the list it is given; a tracked name already in deployedIFlowNames is
     * skipped, so deployed entries aren't repeated. contains on a list makes this tracked ×
     * deployed comparisons.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> populateNotDeployedArtifacts(
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorRuntimeArtifacts,
        List<String> deployedIFlowNames,
        List<TrackedObject> trackedObjectsForCurrentRuntime) {
        for (TrackedObject trackedObject : trackedObjectsForCurrentRuntime) {
            if (!deployedIFlowNames.contains(trackedObject.getName())) {
                MessageMonitorFilter.MessageMonitorRuntimeArtifact runtimeArtifact = new MessageMonitorFilter.MessageMonitorRuntimeArtifact();
                runtimeArtifact.setName(trackedObject.getName());
                runtimeArtifact.setComponent(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
                runtimeArtifact.setStatus("NOT_DEPLOYED");
                messageMonitorRuntimeArtifacts.add(runtimeArtifact);
            }
        }
        return messageMonitorRuntimeArtifacts;
    }

    /**
     * Fills both output lists in one pass, in the runtime's order; a deployed artifact with no
     * tracked object gets a null component.
     */
    private void populateDeployedArtifacts(
        List<String> deployedIFlowNames,
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorRuntimeArtifacts,
        Map<String, String> iFlowTechnicalNameToPackageTechnicalName, List<IntegrationContent> integrationContents) {
        for (IntegrationContent integrationContent : integrationContents) {
            MessageMonitorFilter.MessageMonitorRuntimeArtifact runtimeArtifact = new MessageMonitorFilter.MessageMonitorRuntimeArtifact();
            runtimeArtifact.setName(integrationContent.getId());
            runtimeArtifact.setComponent(iFlowTechnicalNameToPackageTechnicalName.get(integrationContent.getId()));
            runtimeArtifact.setStatus(integrationContent.getStatus());
            messageMonitorRuntimeArtifacts.add(runtimeArtifact);
            deployedIFlowNames.add(integrationContent.getId());
        }
    }

    /**
     * Default runtime path: uses a context without a runtime location and, unlike the edge path,
     * considers every tracked object of the agent for NOT_DEPLOYED, whatever its runtime location.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> aggregateMessageMonitorRuntimeArtifacts(List<TrackedObject> trackedObjects, Map<String, String> iFlowTechnicalNameToPackageTechnicalName, Agent agent) {
        log.debug("#aggregateMessageMonitorRuntimeArtifacts: trackedObjects size={}", trackedObjects.size());
        List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> messageMonitorRuntimeArtifacts = new ArrayList<>();

        RequestContext requestContext = this.requestContextCreationService.createRequestContext(agent);
        List<IntegrationContent> integrationContentList = this.integrationContentClient.getAllIntegrationRuntimeArtifacts(requestContext);
        List<String> deployedIFlowNames = new ArrayList<>();
        populateDeployedArtifacts(deployedIFlowNames, messageMonitorRuntimeArtifacts, iFlowTechnicalNameToPackageTechnicalName, integrationContentList);
        return populateNotDeployedArtifacts(messageMonitorRuntimeArtifacts, deployedIFlowNames, trackedObjects);
    }

    /**
     * The names restriction is set only when names are given; otherwise all matching objects of
     * the agent are returned.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(List<String> names, String agentId, String organizationId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        if (CollectionUtils.isNotEmpty(names)) {
            trackedObjectSearchCriteria.setObjectNames(names);
        }
        trackedObjectSearchCriteria.setAgentId(agentId);
        return trackedObjectSearchCriteria;
    }

    /**
     * true means skip: the agent has no edge settings, or none whose runtime location id equals
     * the filter's.
     */
    private boolean shouldNotProcessFilterInEdgeIntegrationCell(Set<Agent.EdgeIntegrationCellSettings> edgeIntegrationCellSettings, String runtimeLocationId) {
        if (CollectionUtils.isEmpty(edgeIntegrationCellSettings)) {
            return true;
        }
        return edgeIntegrationCellSettings
            .stream()
            .noneMatch(edgeIntegrationCellSetting -> edgeIntegrationCellSetting.getRuntimeLocationId().equals(runtimeLocationId));
    }
}
