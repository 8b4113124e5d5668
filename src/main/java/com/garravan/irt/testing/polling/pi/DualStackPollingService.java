/*
 * Polls a dual-stack integration system over RFC for the messages of one receiver-determination
 * integration object and records them as test data. Remote entries are read page by page over a
 * date window and grouped by parent id into one inbound entry plus its outbound children. Groups
 * that are complete are sorted newest first and offered to the recording requests in list order.
 * The first request that accepts a group has every stage of that group fetched, deduplicated by an
 * external-id hash and passed to ProMessageHandler. Progress is written back into the shared
 * polling request objects, and two per-poll maps carry group ids from inbound entries to their
 * outbound entries.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.commons.HashBuilder;
import com.garravan.commons.Utils;
import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.DynamicPropertyDtoMapper;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageGroup;
import com.garravan.irt.service.rfc.DualStackRfcIntegrationService;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.garravan.irt.testing.messagehandler.ProMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.IntegrationObjectPollingCache;
import com.garravan.irt.testing.polling.WsPollingCommonService;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequestStatus;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.testing.polling.model.RecordingRequestPollingRequest;
import com.garravan.irt.testing.polling.model.WsPollingStatus;
import com.hazelcast.core.HazelcastInstance;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Service;

import static java.lang.String.format;

/**
 * Spring service built on the common WS polling base class; messageMapper and messageDao used
 * below come from that base class.
 */
@Slf4j
@Service
public class DualStackPollingService extends WsPollingCommonService {

    /**
     * Receives every message built here, and its success flag decides the polling status and
     * whether the inbound counter of a request rises.
     */
    private final ProMessageHandler proMessageHandler;

    /**
     * All remote access goes through this field: building the RFC context, windowed message lists,
     * lookups by reference message id and reads of single message versions.
     */
    private final DualStackRfcIntegrationService dualStackRfcIntegrationService;
    /**
     * One shared pattern formats the filter bounds and parses remote execution times, so both
     * sides use GMT and the same layout.
     */
    private final FastDateFormat dateFormat;

    /**
     * Passes the DAOs, the polling cache and the Hazelcast instance to the base class, and keeps
     * the two collaborators that are specific to this kind of polling.
     */
    protected DualStackPollingService(
            MessageMapper messageMapper,
            RecordingRequestDao recordingRequestDao,
            MessageDao messageDao,
            TestRunResultDao testRunResultDao,
            IntegrationObjectPollingCache integrationObjectPollingCache,
            HazelcastInstance hazelcastInstance,
            ProMessageHandler proMessageHandler,
            DualStackRfcIntegrationService dualStackRfcIntegrationService
    ) {
        super(
                messageMapper,
                recordingRequestDao,
                messageDao,
                testRunResultDao,
                integrationObjectPollingCache,
                hazelcastInstance
        );
        this.proMessageHandler = proMessageHandler;
        this.dualStackRfcIntegrationService = dualStackRfcIntegrationService;
        // FastDateFormat instances are immutable, so this one can serve concurrent polls without
        // locking; the pattern gives fourteen date-time digits, a dot and the milliseconds field.
        this.dateFormat = FastDateFormat.getInstance("yyyyMMddHHmmss.S", TimeZone.getTimeZone("GMT"));
    }

    /**
     * Entry point for one integration object: works out how many groups each in-progress request
     * still needs, fetches complete groups up to the total of all message counts, and hands each
     * group to handleOneMessageGroupForReceiverDetermination. Failures inside a single group are
     * caught further down, so only failures in counting, context creation or fetching reach the
     * catch block at the end.
     */
    public void pollMessagesFromDualStack(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest
    ) {
        try {
            List<RecordingRequestPollingRequest> recordingRequestPollingRequests
                    = integrationObjectPollingRequest.getRecordingRequestPollingRequests();

            // The copied list is filled with received inbound counts from the DAO, and this must
            // happen before the loop below reads getReceivedInboundCount.
            List<RecordingRequest> recordingRequests = new ArrayList<>(Utils.getValuesList(recordingRequestPollingRequests, RecordingRequestPollingRequest::getRecordingRequest));
            RecordingRequest.fillInboundCount(recordingRequests, messageDao.selectInboundCountByRecordingRequestIds(Utils.getValuesList(recordingRequests, AbstractEntity::getId), false));

            final List<String> recordingRequestIds = new ArrayList<>();
            // Only IN_PROGRESS requests get a quota and take part. For example, a messageCount of
            // 10 with 4 inbound messages already received leaves 6 groups to poll.
            for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
                if (WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                    RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
                    recordingRequestPollingRequest.setCountOfRequiredForPollingMessagesOrGroups(recordingRequest.getMessageCount() - recordingRequest.getReceivedInboundCount());
                    recordingRequestIds.add(recordingRequest.getId());
                }
            }
            // With no request in progress, an error text is set on the polling request and nothing
            // is fetched; no exception is raised.
            if (CollectionUtils.isEmpty(recordingRequestIds)) {
                String errorMessage = "There is no either not skipped recording requests";
                log.debug(errorMessage);
                integrationObjectPollingRequest.setErrorMessage(errorMessage);
            } else {
                IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();


                // One RFC context is built from the agent and reused for every remote call in this
                // poll.
                DualStackRfcContext dualStackRfcContext = dualStackRfcIntegrationService.createFromPiAgent(agent);

                // A single instant serves as the right bound of the fetch filter and as the
                // reference for each request's lookback check, so both judge against the same
                // time.
                Date currentDate = new Date();
                // The amount passed here is the sum of the full message counts of all requests,
                // not the remaining quotas. The left bound comes from defineLeftBoundDate over all
                // requests.
                List<AbapMessageGroup> messageGroups = fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(
                        dualStackRfcContext,
                        integrationObject.getConcreteObjectData(ProIntegrationObjectData.class).getHeader(),
                        calculateTotalRequestedAmountOfMessageGroups(recordingRequestPollingRequests),
                        stringifyDateForFilter(defineLeftBoundDate(recordingRequestPollingRequests, new ArrayList<>(), currentDate)),
                        stringifyDateForFilter(currentDate)
                );

                // Both maps are keyed by inbound message id and live for the whole poll. They are
                // filled when a group's inbound entry is handled and read when its outbound
                // entries are handled.
                Map<String, String> parentIdToGroupId = new HashMap<>();
                Map<String, String> parentIdToOutboundGroupId = new HashMap<>();
                // Groups arrive sorted newest first. Each group goes to at most one recording
                // request.
                for (AbapMessageGroup abapMessageGroup : messageGroups) {
                    handleOneMessageGroupForReceiverDetermination(
                            dualStackRfcContext,
                            integrationObjectPollingRequest,
                            integrationObject,
                            abapMessageGroup,
                            currentDate,
                            parentIdToGroupId,
                            parentIdToOutboundGroupId
                    );
                }
            }
        } catch (Exception ex) {
            // Every failure is rethrown as ApplicationException with the agent's system id and the
            // root-cause text, and the original exception is kept as the cause.
            String errorMessage = String.format(
                    "Cannot pull messages from dual stack. Agent: %s, error message: %s",
                    agent.getSystemId(),
                    ExceptionUtils.getRootCauseMessage(ex)
            );
            log.error(errorMessage, ex);
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Pages through remote entries between fromDate and a moving right bound, at most 1000 per
     * call. It builds groups from entries with no parent (the inbound side) and entries with a
     * parent (outbound children), keeps only groups whose child count matches, and returns at most
     * the requested number, newest inbound first. Parent and child may arrive in either order and
     * on different pages.
     */
    public List<AbapMessageGroup> fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(
            DualStackRfcContext dualStackRfcContext,
            MessageHeaderID receiverDeterminationHeader,
            int totalRequestedAmountOfMessageGroups,
            String fromDate,
            String toDate
    ) {
        log.debug(
                "#fetchRequiredAmountOfMessagesFromDualStackByDateRangeFilter(" +
                        "DualStackRfcContext dualStackRfcContext, " +
                        "MessageHeaderID receiverDeterminationHeader, " +
                        "int totalRequestedAmountOfMessageGroups, " +
                        "String fromDate, " +
                        "String toDate, " +
                        "JCoDestination destination" +
                        "): {}, {}, {}, {}, {}, ...",
                dualStackRfcContext,
                receiverDeterminationHeader,
                totalRequestedAmountOfMessageGroups,
                fromDate,
                toDate
        );

        // The first collection holds groups that have an inbound entry. The map holds groups that
        // are still open for children, keyed by inbound message id.
        List<AbapMessageGroup> fullyInitializedMessageGroups = new ArrayList<>();
        Map<String, AbapMessageGroup> partiallyInitializedMessageGroups = new HashMap<>();

        // A page that holds exactly this many entries means more may exist, so another request is
        // made.
        final int maxMessageCountInQueryResult = 1000;

        // Each response supplies the right bound for the next call, while the left bound stays
        // fromDate.
        String dateFilterRightBound = toDate;
        // The count includes groups that the completeness filter later drops, so the loop can end
        // before the requested number of complete groups exists.
        while (fullyInitializedMessageGroups.size() < totalRequestedAmountOfMessageGroups) {
            GetMessagesFromDualStackResponse getMessagesFromDualStackResponse = dualStackRfcIntegrationService.requestMessagesFromDualStack(
                    dualStackRfcContext,
                    receiverDeterminationHeader,
                    fromDate,
                    dateFilterRightBound,
                    maxMessageCountInQueryResult
            );
            List<AbapMessageEntry> fetchedMessageEntries = getMessagesFromDualStackResponse.fetchedMessageEntries();
            dateFilterRightBound = getMessagesFromDualStackResponse.dateFilterRightBound();

            // An empty page ends paging; groups gathered so far still go through the filter below.
            if (CollectionUtils.isEmpty(fetchedMessageEntries)) {
                break;
            }


            List<String> messageIdsToAddToTheFinishedList = new ArrayList<>();
            for (AbapMessageEntry abapMessageEntry : fetchedMessageEntries) {
                // Only entries with state "003" or "010" are grouped; others are logged at trace
                // level and dropped.
                if (!abapMessageEntry.getMessageState().equals("003") && !abapMessageEntry.getMessageState().equals("010")) {
                    log.trace("Message entry {} is skipped because it's state = '{}', but '003' or '001' were expected.",
                            abapMessageEntry.getMessageId(),
                            abapMessageEntry.getMessageState()
                    );
                    continue;
                }

                // An entry whose parent id is empty, or equal to the all-zero id compared here, is
                // treated as the inbound root of a group.
                if (StringUtils.isEmpty(abapMessageEntry.getParentId()) || "00000000000000000000000000000000".equals(abapMessageEntry.getParentId())) {
                    // Children read earlier (on this or a previous page) have already created a
                    // placeholder keyed by this id. The inbound entry is attached, the group is
                    // finished at once and it leaves the open map.
                    if (partiallyInitializedMessageGroups.containsKey(abapMessageEntry.getMessageId())) {
                        partiallyInitializedMessageGroups.get(abapMessageEntry.getMessageId()).setInboundMessageEntry(abapMessageEntry);
                        fullyInitializedMessageGroups.add(partiallyInitializedMessageGroups.get(abapMessageEntry.getMessageId()));
                        partiallyInitializedMessageGroups.remove(abapMessageEntry.getMessageId());
                    } else {
                        // A new group is queued under its own id and moved to the finished list
                        // after the page. It stays in the open map, so children on later pages
                        // still attach to the same group object.
                        partiallyInitializedMessageGroups.put(abapMessageEntry.getMessageId(), new AbapMessageGroup(abapMessageEntry));
                        messageIdsToAddToTheFinishedList.add(abapMessageEntry.getMessageId());
                    }
                } else {
                    // A child is keyed by its parent id. It is appended to the group if one
                    // exists, otherwise a placeholder group with a null inbound entry is opened.
                    if (partiallyInitializedMessageGroups.containsKey(abapMessageEntry.getParentId())) {
                        partiallyInitializedMessageGroups.get(abapMessageEntry.getParentId()).getOutboundMessageEntries().add(abapMessageEntry);
                    } else {
                        List<AbapMessageEntry> outboundMessageEntries = new LinkedList<>();
                        outboundMessageEntries.add(abapMessageEntry);
                        partiallyInitializedMessageGroups.put(abapMessageEntry.getParentId(), new AbapMessageGroup(null, outboundMessageEntries));
                    }
                }
            }

            // Placeholders whose inbound entry never arrives are never added, so every group that
            // reaches the filter below has an inbound entry.
            for (String inboundMessageId : messageIdsToAddToTheFinishedList) {
                fullyInitializedMessageGroups.add(partiallyInitializedMessageGroups.get(inboundMessageId));
            }

            // A short page means the window holds no more entries.
            if (fetchedMessageEntries.size() < maxMessageCountInQueryResult) {
                break;
            }
        }

        // Completeness check: a childCount of "0" always passes, while "3" with only 2 outbound
        // entries collected is dropped. A non-numeric childCount throws NumberFormatException out
        // of this method.
        fullyInitializedMessageGroups = ListUtils.select(fullyInitializedMessageGroups, abapMessageGroup -> {
            int childCount = Integer.parseInt(abapMessageGroup.getInboundMessageEntry().getChildCount());
            if (childCount == 0) {
                return true;
            }
            boolean messageGroupIsDownloadedFully = childCount == abapMessageGroup.getOutboundMessageEntries().size();
            if (!messageGroupIsDownloadedFully) {
                log.debug(
                        "Message group with inbound message {} is skipped because it doesn't have required amount of outbound entries. Expected value: {}, actual value: {}",
                        abapMessageGroup.getInboundMessageEntry().getMessageId(),
                        childCount,
                        abapMessageGroup.getOutboundMessageEntries().size()
                );
            }
            return messageGroupIsDownloadedFully;
        });

        // An empty result is returned as is, and the caller then loops over nothing.
        if (fullyInitializedMessageGroups.isEmpty()) {
            log.debug("Message groups were not found in the date range {} - {} for object {}", fromDate, toDate, receiverDeterminationHeader);
            return fullyInitializedMessageGroups;
        }

        // Sorting by inbound execution time in reverse puts the newest group first.
        fullyInitializedMessageGroups.sort(
                Comparator.comparing(AbapMessageGroup::getInboundMessageEntryExecutionTime).reversed()
        );

        // For example, 7 complete groups and a request for 5 keep the 5 newest. The result is a
        // subList view of the filtered list.
        int countOfMessageGroupsToTake = Math.min(fullyInitializedMessageGroups.size(), totalRequestedAmountOfMessageGroups);
        fullyInitializedMessageGroups = fullyInitializedMessageGroups.subList(0, countOfMessageGroupsToTake);

        // get(0) and the last index are safe to call here because the empty case has already
        // returned.
        log.debug(
                "{} message groups were found in the date range {} - {} for object {}, latest inbound entry: {}, oldest inbound entry: {}",
                fullyInitializedMessageGroups.size(),
                fromDate,
                toDate,
                receiverDeterminationHeader,
                fullyInitializedMessageGroups.get(0),
                fullyInitializedMessageGroups.get(fullyInitializedMessageGroups.size() -1)
        );

        return fullyInitializedMessageGroups;
    }

    /**
     * Offers one group to the recording requests in list order. Requests that are not running,
     * have met their quota or whose lookback excludes the group are skipped. The first request
     * that passes those checks records the whole group, and the loop then stops whether recording
     * succeeded or failed.
     */
    private void handleOneMessageGroupForReceiverDetermination(
            DualStackRfcContext dualStackRfcContext,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            IntegrationObject integrationObject,
            AbapMessageGroup abapMessageGroup,
            Date currentDate,
            Map<String, String> parentIdToGroupId,
            Map<String, String> parentIdToOutboundGroupId
    ) {
        log.debug("Handling abap message group with inbound message id: {}", abapMessageGroup.getInboundMessageEntry().getMessageId());
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : integrationObjectPollingRequest.getRecordingRequestPollingRequests()) {
            // Statuses change only while a group is being offered. NEED_TO_CANCEL becomes a
            // finished CANCELED here, and other non-running statuses are just skipped.
            if (!WsPollingStatus.IN_PROGRESS.equals(recordingRequestPollingRequest.getStatus())) {
                if (WsPollingStatus.NEED_TO_CANCEL.equals(recordingRequestPollingRequest.getStatus())) {
                    recordingRequestPollingRequest.setFinished(true);
                    recordingRequestPollingRequest.setStatus(WsPollingStatus.CANCELED);
                }
                continue;
            }
            // A quota that is met, such as 6 polled of 6 required, marks the request finished and
            // COMPLETED, and the group goes on to the next request.
            if (recordingRequestPollingRequest.getCountOfPolledMessagesOrGroups() >= recordingRequestPollingRequest.getCountOfRequiredForPollingMessagesOrGroups()) {
                recordingRequestPollingRequest.setFinished(true);
                recordingRequestPollingRequest.setStatus(WsPollingStatus.COMPLETED);
                continue;
            }

            RecordingRequest recordingRequest = recordingRequestPollingRequest.getRecordingRequest();
            AbapMessageEntry inboundMessageEntry = abapMessageGroup.getInboundMessageEntry();
            // A null return from a failed parse is handled like a date that is too old, so the
            // group is skipped for this request.
            Date remoteProcessingDate = parseExetimestField(inboundMessageEntry.getExecutionTime());
            // Each request has its own lookback period measured back from the shared poll time. A
            // group older than this request's left bound can still go to a later request with a
            // longer period.
            Date leftBoundOfRecordingRequest = recordingRequest.getDeserializedAdditionalData().getDualStackHistoricLookupPeriod().getDateAtTheLeftBoundOfPeriod(currentDate);
            if (remoteProcessingDate == null || remoteProcessingDate.before(leftBoundOfRecordingRequest)) {
                log.debug(
                        "remoteProcessingDate {} should be after leftBoundOfRecordingRequest {} but it is not",
                        remoteProcessingDate,
                        leftBoundOfRecordingRequest
                );
                continue;
            }

            // One entry-level polling request per group, keyed by the inbound message id, gathers
            // the results of every stage recorded for that group.
            MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
                    inboundMessageEntry.getMessageId(),
                    integrationObject.getId(),
                    true,
                    recordingRequest.getId(),
                    MessageEntryPollingRequestStatus.IN_PROGRESS,
                    null
            );
            try {
                // The inbound stage is always read from version node 0.
                int versionNode = 0;
                ProcessingType processingType = ProcessingType.fromShortName(inboundMessageEntry.getProcessingType());
                // Fresh ids are made for each group and stored under the inbound id, because the
                // outbound entries of the group carry that id as their parent id and look the ids
                // up there.
                String groupId = UUID.randomUUID().toString();
                String outboundGroupId = UUID.randomUUID().toString();
                parentIdToGroupId.put(inboundMessageEntry.getMessageId(), groupId);
                parentIdToOutboundGroupId.put(inboundMessageEntry.getMessageId(), outboundGroupId);

                ProReceivedMessage inboundMessage = prepareInboundMessageForReceiverDetermination(
                        inboundMessageEntry,
                        processingType,
                        remoteProcessingDate,
                        groupId,
                        recordingRequest.getId()
                );
                // The inbound message is recorded first. This is the only stage that raises the
                // request's polled count.
                processInboundMessageForReceiverDetermination(
                        inboundMessageEntry,
                        versionNode,
                        dualStackRfcContext,
                        recordingRequestPollingRequest,
                        inboundMessage,
                        integrationObjectPollingRequest,
                        messageEntryPollingRequest
                );

                // Best-effort groups also record the inbound entry's second stage and the response
                // stages found through messages that reference the inbound id.
                if (ProcessingType.BEST_EFFORT.equals(processingType)) {
                    handle2ndStageMessage(dualStackRfcContext, integrationObjectPollingRequest, inboundMessageEntry, recordingRequestPollingRequest, messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate);
                    handle3rdAnd4thStageMessages(dualStackRfcContext, integrationObjectPollingRequest, recordingRequestPollingRequest, messageEntryPollingRequest, inboundMessageEntry.getMessageId(), groupId, outboundGroupId);
                } else {
                    // Otherwise the inbound entry's own second stage is read only when it has no
                    // children, since children supply that stage themselves. A non-numeric count
                    // is caught below and marks the entry FAILED.
                    int childCount = Integer.parseInt(inboundMessageEntry.getChildCount());
                    if (childCount == 0) {
                        handle2ndStageMessage(dualStackRfcContext, integrationObjectPollingRequest, inboundMessageEntry, recordingRequestPollingRequest, messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate);
                    }
                }

                // Each child's parent id is the inbound id under which the group was built, so
                // both lookups hit the entries written above. A missing id throws and fails the
                // whole entry.
                for (AbapMessageEntry outboundMessageEntry : abapMessageGroup.getOutboundMessageEntries()) {
                    outboundGroupId = parentIdToOutboundGroupId.get(outboundMessageEntry.getParentId());
                    groupId = parentIdToGroupId.get(outboundMessageEntry.getParentId());
                    if (outboundGroupId == null || groupId == null) {
                        throw new ApplicationException(String.format("Cannot find parent message by id %s", outboundMessageEntry.getParentId()));
                    }
                    handle2ndStageMessage(dualStackRfcContext, integrationObjectPollingRequest, outboundMessageEntry, recordingRequestPollingRequest, messageEntryPollingRequest, groupId, outboundGroupId, remoteProcessingDate);
                }

                // COMPLETED is set even when individual stages recorded FAILED results, because
                // the process methods catch their own errors.
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.COMPLETED);
            } catch (Exception ex) {
                // A failure outside the stage methods marks the entry FAILED with the exception
                // text and reports it without a message-level result.
                log.error("Error occurred during handleOneMessageGroupForReceiverDetermination: ", ex);
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest,
                        recordingRequestPollingRequest.getRecordingRequest().getId(),
                        true,
                        null,
                        null
                );
            }

            break; // this ensures that each group of messages is not processed twice
        }
    }

    private void handle2ndStageMessage(
            DualStackRfcContext dualStackRfcContext,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            AbapMessageEntry messageEntry,
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            String groupId,
            String outboundGroupId,
            Date remoteProcessingDate
    ) {
        // For example, a versions count of "5" reads node 3. A count below 2 gives a negative
        // node, which processOutboundMessageForReceiverDetermination rejects as a FAILED result.
        int versionNode = Integer.parseInt(messageEntry.getVersionsCount()) - 2; // second stage version is two below the versions count
        processOutboundMessageForReceiverDetermination(
                messageEntry,
                MessageProcessingStage.AFTER_SENDER_MAPPING,
                versionNode,
                dualStackRfcContext,
                recordingRequestPollingRequest,
                integrationObjectPollingRequest,
                messageEntryPollingRequest,
                groupId,
                outboundGroupId,
                remoteProcessingDate
        );
    }

    /**
     * Looks up the messages that reference the given inbound id. Each one yields two stages read
     * from different versions, and all of them are recorded under the caller's group ids.
     */
    private void handle3rdAnd4thStageMessages(
            DualStackRfcContext dualStackRfcContext,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            String messageExternalId,
            String groupId,
            String outboundGroupId
    ) {
        List<AbapMessageEntry> messageEntries = dualStackRfcIntegrationService.requestMessagesFromDualStackByReferenceMessageId(
                dualStackRfcContext,
                messageExternalId
        ).fetchedMessageEntries();

        for (AbapMessageEntry messageEntry : messageEntries) {
            // Each referencing entry is dated by its own execution time rather than by the inbound
            // group's time.
            Date referenceMessageRemoteProcessingDate = parseExetimestField(messageEntry.getExecutionTime());
            // The synchronous response stage is read from version node 0.
            processOutboundMessageForReceiverDetermination(
                    messageEntry,
                    MessageProcessingStage.SYNC_SERVICE_RESPONSE,
                    0,
                    dualStackRfcContext,
                    recordingRequestPollingRequest,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequest,
                    groupId,
                    outboundGroupId,
                    referenceMessageRemoteProcessingDate
            );
            // The after-result-mapping stage reads the node equal to the versions count, so a
            // count of "4" reads node 4.
            processOutboundMessageForReceiverDetermination(
                    messageEntry,
                    MessageProcessingStage.AFTER_RESULT_MAPPING,
                    Integer.parseInt(messageEntry.getVersionsCount()),
                    dualStackRfcContext,
                    recordingRequestPollingRequest,
                    integrationObjectPollingRequest,
                    messageEntryPollingRequest,
                    groupId,
                    outboundGroupId,
                    referenceMessageRemoteProcessingDate
            );
        }
    }

    /**
     * Builds the inbound record from the list entry's header fields alone. The payload and dynamic
     * configuration are added only after the duplicate check passes, and no outbound group id is
     * set.
     */
    private ProReceivedMessage prepareInboundMessageForReceiverDetermination(
            AbapMessageEntry abapMessageEntry,
            ProcessingType processingType,
            Date remoteProcessingDate,
            String groupId,
            String recordingRequestId
    ) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();
        proReceivedMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        proReceivedMessage.setMessageId(abapMessageEntry.getMessageId());
        proReceivedMessage.setDirection(Direction.INBOUND);
        proReceivedMessage.setStage(MessageProcessingStage.BEFORE_SENDER_MAPPING);
        proReceivedMessage.setGroupId(groupId);
        proReceivedMessage.setRemoteProcessingDate(remoteProcessingDate);
        proReceivedMessage.setObjectType(IntegrationObjectType.RECEIVER_DETERMINATION);
        proReceivedMessage.setProcessingType(processingType);
        proReceivedMessage.setOrderNum("1");

        // Sender and receiver are taken from the party and service fields of the list entry, and
        // the interface from its outbound interface name and namespace.
        proReceivedMessage.setFrom(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getSenderParty()))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getSenderService()))
                        .build()
        );

        proReceivedMessage.setInterfaceInfo(
                DesignObjectID.builder()
                        .name(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getOutboundInterfaceName()))
                        .namespace(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getOutboundInterfaceNamespace()))
                        .build()
        );

        proReceivedMessage.setTo(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getReceiverParty()))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(abapMessageEntry.getReceiverService()))
                        .build()
        );

        proReceivedMessage.setRecordingRequestId(recordingRequestId);

        return proReceivedMessage;
    }

    /**
     * Builds an outbound record from one element of a fetched message version. Unlike the inbound
     * builder it carries the outbound group id, and it copies dynamic configuration right away.
     */
    private ProReceivedMessage prepareOutboundMessageForReceiverDetermination(
            XiMessageData xiMessageData,
            MessageProcessingStage messageProcessingStage,
            ProcessingType processingType,
            Date remoteProcessingDate,
            String groupId,
            String outboundGroupId,
            String recordingRequestId
    ) {
        ProReceivedMessage proReceivedMessage = new ProReceivedMessage();
        proReceivedMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        proReceivedMessage.setMessageId(xiMessageData.getMessageId());
        proReceivedMessage.setDirection(Direction.OUTBOUND);
        proReceivedMessage.setStage(messageProcessingStage);
        proReceivedMessage.setGroupId(groupId);
        proReceivedMessage.setOutboundGroupId(outboundGroupId);
        proReceivedMessage.setRemoteProcessingDate(remoteProcessingDate);
        proReceivedMessage.setObjectType(IntegrationObjectType.RECEIVER_DETERMINATION);
        proReceivedMessage.setProcessingType(processingType);
        proReceivedMessage.setOrderNum("1");

        proReceivedMessage.setFrom(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getSenderParty()))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getSenderComponent()))
                        .build()
        );

        proReceivedMessage.setInterfaceInfo(
                DesignObjectID.builder()
                        .name(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getInterfaceName()))
                        .namespace(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getInterfaceNamespace()))
                        .build()
        );

        proReceivedMessage.setTo(
                CommunicationComponentID.builder()
                        .partyID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getReceiverParty()))
                        .componentID(IrtUtils.trimStringAndReturnNullIfBlank(xiMessageData.getReceiverComponent()))
                        .build()
        );

        proReceivedMessage.setRecordingRequestId(recordingRequestId);

        setDynamicConfigurationForProReceivedMessageIfPossible(xiMessageData, proReceivedMessage);

        return proReceivedMessage;
    }

    /**
     * Records the inbound stage of a group. The stored hash combines the message id and version
     * node; if any row already has that hash, no remote read or handler call is made and the
     * counter stays unchanged. A result is always added to the entry request and reported, whether
     * it succeeded, already existed or failed.
     */
    private void processInboundMessageForReceiverDetermination(
            AbapMessageEntry abapMessageEntry,
            int versionNode,
            DualStackRfcContext dualStackRfcContext,
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            ProReceivedMessage proReceivedMessage,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest
    ) {
        String messageId = proReceivedMessage.getMessageId();

        MessagePollingResult messagePollingResult = new MessagePollingResult();
        // The readable id joins id and node with a bar, for example "abc|0", while the
        // deduplication key is the hash built next.
        messagePollingResult.setExternalId(format("%s|%s", messageId, versionNode));
        messagePollingResult.setMessageEntryId(messageId);
        String messageExternalIdHash = HashBuilder.init()
                .append(messageId)
                .append(String.valueOf(versionNode))
                .build();
        try {
            // Callers in this class always pass 0, so this guard only matters for other values.
            if (versionNode < 0) {
                throw new ApplicationException(format("Version Node is lower than 0: %d", versionNode));
            }

            messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());

            proReceivedMessage.setExternalId(messageExternalIdHash);
            // A non-empty match means a message or test-run result with this hash already exists.
            List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash);
            if (CollectionUtils.isEmpty(foundIdsByExternalId)) {
                XiMessage xiMessage = dualStackRfcIntegrationService.getXiMessage(
                        dualStackRfcContext,
                        messageId,
                        abapMessageEntry.getPid(),
                        versionNode
                );
                // Only the first data element of the inbound version is used for the payload and
                // dynamic configuration.
                XiMessageData xiMessageData = xiMessage.getFirstXiMessageData();

                proReceivedMessage.setPayload(xiMessageData.getBody());
                proReceivedMessage.setNeedToDecompressPayload(false);

                setDynamicConfigurationForProReceivedMessageIfPossible(xiMessageData, proReceivedMessage);

                // The organization id comes from the PI agent inside the RFC context.
                boolean handledSuccessfully = handleProReceivedMessage(recordingRequestPollingRequest, messagePollingResult, proReceivedMessage, dualStackRfcContext.getPiAgent().getOrganizationId());
                if (handledSuccessfully) {
                    log.debug("Stored message {} is processed.", messageId);
                } else {
                    log.warn("Stored message {} is not processed.", messageId);
                }
            } else {
                log.debug("Message with key {} is already stored in DB", messageExternalIdHash);
                // message has already been recorded, it doesn't need to update the counter
                messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
            }
        } catch (Exception e) {
            // Any failure, including a remote read error, becomes a FAILED result with the
            // exception text instead of being thrown to the group handler.
            log.error("Error occurred while processMessageForReceiverDetermination: ", e);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(e));
        }

        // The result is added and reported on every path, so the entry request lists one result
        // for each inbound stage it attempted.
        messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

        integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest,
                proReceivedMessage.getRecordingRequestId(),
                true,
                messagePollingResult,
                null
        );
    }

    /**
     * Records one outbound stage of an entry. A single version read can hold several data
     * elements, and each element is deduplicated, handled and reported on its own. Outbound
     * records never raise the polled count.
     */
    private void processOutboundMessageForReceiverDetermination(
            AbapMessageEntry abapMessageEntry,
            MessageProcessingStage messageProcessingStage,
            int versionNode,
            DualStackRfcContext dualStackRfcContext,
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            MessageEntryPollingRequest messageEntryPollingRequest,
            String groupId,
            String outboundGroupId,
            Date remoteProcessingDate
    ) {
        String abapMessageEntryMessageId = abapMessageEntry.getMessageId();
        try {
            if (versionNode < 0) {
                throw new ApplicationException(format("Version Node is lower than 0: %d", versionNode));
            }

            // The version is read once per entry and node; a negative node never reaches this call
            // because the guard above throws first.
            XiMessage xiMessage = dualStackRfcIntegrationService.getXiMessage(
                    dualStackRfcContext,
                    abapMessageEntryMessageId,
                    abapMessageEntry.getPid(),
                    versionNode
            );

            for (XiMessageData xiMessageData : xiMessage.getXiMessageDataList()) {
                String messageId = xiMessageData.getMessageId();

                MessagePollingResult messagePollingResult = new MessagePollingResult();
                messagePollingResult.setExternalId(format("%s|%s", abapMessageEntryMessageId, versionNode));
                messagePollingResult.setMessageEntryId(abapMessageEntryMessageId);
                messagePollingResult.setMessageProcessingStage(messageProcessingStage);

                // The element's own id goes into the hash, so elements of the same version stay
                // distinct and repeat polls of the same element are skipped.
                String messageExternalIdHash = HashBuilder.init()
                        .append(abapMessageEntryMessageId)
                        .append(messageId)
                        .append(String.valueOf(versionNode))
                        .build();

                ProReceivedMessage proReceivedMessage = prepareOutboundMessageForReceiverDetermination(
                        xiMessageData,
                        messageProcessingStage,
                        ProcessingType.fromTitle(xiMessageData.getQualityOfService()),
                        remoteProcessingDate,
                        groupId,
                        outboundGroupId,
                        recordingRequestPollingRequest.getRecordingRequest().getId()
                );
                proReceivedMessage.setExternalId(messageExternalIdHash);

                byte[] body = xiMessageData.getBody();

                List<String> foundIdsByExternalId = messageMapper.selectMessageIdOrTestRunResultIdByExternalId(messageExternalIdHash);
                if (CollectionUtils.isEmpty(foundIdsByExternalId)) {

                    proReceivedMessage.setPayload(body);
                    proReceivedMessage.setNeedToDecompressPayload(false);

                    boolean handledSuccessfully = handleProReceivedMessage(recordingRequestPollingRequest, messagePollingResult, proReceivedMessage, dualStackRfcContext.getPiAgent().getOrganizationId());
                    if (handledSuccessfully) {
                        log.debug("Stored message {} is processed.", messageId);
                    } else {
                        log.warn("Stored message {} is not processed.", messageId);
                    }
                } else {
                    log.debug("Message with key {} is already stored in DB", messageExternalIdHash);
                    // message has already been recorded, it doesn't need to update the counter
                    messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
                }

                // Every element adds and reports its own result, including elements that already
                // existed.
                messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

                integrationObjectPollingRequest.updateIntegrationPollingRequest(
                        messageEntryPollingRequest,
                        proReceivedMessage.getRecordingRequestId(),
                        true,
                        messagePollingResult,
                        null
                );
            }
        } catch (Exception e) {
            // A failure yields one FAILED result for the whole entry and node. Results already
            // reported for earlier elements of the same version stay as they are.
            log.error("Error occurred while processMessageForReceiverDetermination: ", e);
            MessagePollingResult messagePollingResult = new MessagePollingResult();
            messagePollingResult.setExternalId(format("%s|%s", abapMessageEntry.getMessageId(), versionNode));
            messagePollingResult.setMessageEntryId(abapMessageEntry.getMessageId());
            messagePollingResult.setMessageProcessingStage(messageProcessingStage);
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(e));

            messageEntryPollingRequest.getMessagePollingResults().add(messagePollingResult);

            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                    messageEntryPollingRequest,
                    recordingRequestPollingRequest.getRecordingRequest().getId(),
                    true,
                    messagePollingResult,
                    null
            );
        }
    }

    /**
     * Dynamic configuration is set only when the element has properties; otherwise any value
     * already on the message is left untouched.
     */
    private void setDynamicConfigurationForProReceivedMessageIfPossible(XiMessageData xiMessageData, ProReceivedMessage proReceivedMessage) {
        if (CollectionUtils.isNotEmpty(xiMessageData.getDynamicProperties())) {
            List<DynamicProperty> dynamicProperties = DynamicPropertyDtoMapper.INSTANCE.xiMessageDataDynamicPropertiesToDynamicProperties(xiMessageData.getDynamicProperties());
            proReceivedMessage.setDynamicConfiguration(
                    CompoundPropertyParser.compressDynamicProperties(
                            dynamicProperties
                    )
            );
        }
    }

    /**
     * Passes the message to the handler and copies the outcome into the polling result. Only
     * successful INBOUND messages raise the request's counter, and since each group has one
     * inbound entry, the counter counts groups.
     */
    private boolean handleProReceivedMessage(
            RecordingRequestPollingRequest recordingRequestPollingRequest,
            MessagePollingResult messagePollingResult,
            ProReceivedMessage proReceivedMessage,
            String organizationId
    ) {
        HandleMessageResult handleMessageResult = proMessageHandler.handleMessage(proReceivedMessage, organizationId);
        boolean handledSuccessfully = handleMessageResult.isSuccess();
        if (handledSuccessfully) {
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            messagePollingResult.setMessageProcessingStage(proReceivedMessage.getStage());
            messagePollingResult.setMessageInterface(proReceivedMessage.toMessageInterface());
            if (Direction.INBOUND.equals(proReceivedMessage.getDirection())) {
                recordingRequestPollingRequest.incCountOfPolledMessagesOrGroups();
            }
        } else {
            messagePollingResult.setStatus(MessagePollingStatus.FAILED);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
        return handledSuccessfully;
    }

    /**
     * Adds the full message count of every request, whatever its status or received count. For
     * example, counts of 5 and 3 give 8.
     */
    private int calculateTotalRequestedAmountOfMessageGroups(List<RecordingRequestPollingRequest> recordingRequestPollingRequests) {
        int totalCountOfMessages = 0;
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            totalCountOfMessages += recordingRequestPollingRequest.getRecordingRequest().getMessageCount();
        }
        return totalCountOfMessages;
    }

    /**
     * Appends four zero digits after the formatted fourteen-digit time, dot and milliseconds to
     * build the filter string sent to the remote side.
     */
    private String stringifyDateForFilter(Date date) {
        return String.format(
                "%s0000",
                dateFormat.format(date)
        );
    }

    /**
     * Parses the first 18 characters of a remote execution time, which are the fourteen date-time
     * digits, the dot and three more characters, with the shared GMT pattern. A ParseException is
     * logged and gives null. Input shorter than 18 characters throws
     * StringIndexOutOfBoundsException, which this method does not catch.
     */
    private Date parseExetimestField(String exetimest) {
        try {
            return dateFormat.parse(exetimest.substring(0, 18));
        } catch (ParseException ex) {
            log.error(String.format("Cannot parse %s to date: ", exetimest), ex);
            return null;
        }
    }
}
