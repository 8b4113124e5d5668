// Stands in for MessageProcessingLogClient of the maker's Cloud Integration client library; reads the logs that the stand-in tenant recorded (see cpi.stub.MessageLogs).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.criteria.MessageProcessingLogRunStepSearchCriteria;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.stub.MessageLogs;
import com.garravan.integration.cpi.stub.ODataFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public class MessageProcessingLogClient {

    private static final Set<String> FINISHED_STATUSES = Set.of("COMPLETED", "FAILED", "ESCALATED");

    // The stand-in reaches the tenant through its folder, so the factory's connection settings go unused.
    public MessageProcessingLogClient(HttpClientsFactory httpClientsFactory) {
    }

    public MessageProcessingLog getMessageProcessingLogByGuid(RequestContext requestContext, String messageGuid) {
        return new MessageLogs(requestContext).get(messageGuid);
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByMessageGuids(RequestContext requestContext, Collection<String> messageGuids, boolean withCustomHeaders) {
        return select(requestContext, log -> messageGuids.contains(log.getMessageGuid()), withCustomHeaders).toList();
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationId(RequestContext requestContext, String correlationId) {
        return getMessageProcessingLogsByCorrelationIds(requestContext, Collections.singletonList(correlationId));
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationIds(RequestContext requestContext, Collection<String> correlationIds) {
        return select(requestContext, log -> correlationIds.contains(log.getCorrelationId()), false).toList();
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByCorrelationIdsAndIFlowNames(RequestContext requestContext, Collection<String> correlationIds, Collection<String> iFlowNames) {
        return select(requestContext, log -> correlationIds.contains(log.getCorrelationId()) && iFlowNames.contains(log.getIntegrationFlowName()), false).toList();
    }

    public List<MessageProcessingLog> getFinishedMessageProcessingLogsWithTraceLevel(RequestContext requestContext, String iFlowName, Date leftBoundDate) {
        return getFinishedMessageProcessingLogsWithTraceLevelByIFlowTechnicalNames(requestContext, List.of(iFlowName), leftBoundDate);
    }

    public List<MessageProcessingLog> getFinishedMessageProcessingLogsWithTraceLevelByIFlowTechnicalNames(RequestContext requestContext, Collection<String> iFlowNames, Date leftBoundDate) {
        return select(requestContext, log -> iFlowNames.contains(log.getIntegrationFlowName())
            && "TRACE".equals(log.getLogLevel())
            && FINISHED_STATUSES.contains(log.getStatus())
            && (leftBoundDate == null || log.getLogEnd() == null || !log.getLogEnd().before(leftBoundDate)), false).toList();
    }

    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, String filter) {
        ODataFilter oDataFilter = ODataFilter.parse(filter);
        return select(requestContext, oDataFilter::matches, false).limit(top).toList();
    }

    // Logs that ended after the given time (when one is given) and match the filter, one page of them.
    public List<MessageProcessingLog> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, int skip, String filter, Date logEndAfter, boolean withCustomHeaders) {
        ODataFilter oDataFilter = ODataFilter.parse(filter);
        return select(requestContext, log -> oDataFilter.matches(log) && (logEndAfter == null || log.getLogEnd() != null && log.getLogEnd().after(logEndAfter)), withCustomHeaders)
            .skip(skip)
            .limit(top)
            .toList();
    }

    // One page of the matching logs and the count of all matching logs.
    public Pair<List<MessageProcessingLog>, Integer> getMessageProcessingLogsByFilter(RequestContext requestContext, int top, int skip, String filter, boolean withCustomHeaders) {
        ODataFilter oDataFilter = ODataFilter.parse(filter);
        List<MessageProcessingLog> matching = select(requestContext, oDataFilter::matches, withCustomHeaders).toList();
        return Pair.of(matching.stream().skip(skip).limit(top).toList(), matching.size());
    }

    // The filter ("Name eq 'x' and Value eq 'y'") applies to the custom header properties of a log.
    public Pair<List<MessageProcessingLog>, Integer> getMessageProcessingLogsByCustomHeader(RequestContext requestContext, int top, int skip, String filter) {
        ODataFilter oDataFilter = ODataFilter.parse(filter);
        List<MessageProcessingLog> matching = select(requestContext, log -> log.getCustomHeaderProperties() != null
            && log.getCustomHeaderProperties().stream().anyMatch(oDataFilter::matches), true).toList();
        return Pair.of(matching.stream().skip(skip).limit(top).toList(), matching.size());
    }

    public int getCountOfMessageProcessingLogsByFilter(RequestContext requestContext, String filter) {
        ODataFilter oDataFilter = ODataFilter.parse(filter);
        return (int) select(requestContext, oDataFilter::matches, false).count();
    }

    public List<CustomHeaderProperty> getCustomHeaderProperties(RequestContext requestContext, String messageGuid) {
        List<CustomHeaderProperty> customHeaders = new MessageLogs(requestContext).get(messageGuid).getCustomHeaderProperties();
        return customHeaders == null ? new ArrayList<>() : customHeaders;
    }

    public String getErrorInformationValue(RequestContext requestContext, String messageGuid) {
        return new MessageLogs(requestContext).get(messageGuid).getErrorInformation();
    }

    // Runs without their steps, as the runs list of the API gives them.
    public List<MessageProcessingLogRun> getRunsMetadata(RequestContext requestContext, String messageGuid) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        messageLogs.get(messageGuid);
        List<MessageProcessingLogRun> runs = messageLogs.runs(messageGuid);
        runs.forEach(run -> run.setRunSteps(new ArrayList<>()));
        return runs;
    }

    public List<MessageProcessingLogRunStep> getRunSteps(RequestContext requestContext, String runId) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        return messageLogs.runs(MessageLogs.guidOf(runId)).stream()
            .filter(run -> run.getId().equals(runId))
            .findFirst()
            .map(MessageProcessingLogRun::getRunSteps)
            .orElseThrow(() -> messageLogs.tenant().notFound("Run " + runId));
    }

    public MessageProcessingLogRunStep.TraceMessage getTraceMessage(RequestContext requestContext, MessageProcessingLogRunStepSearchCriteria searchCriteria, MessageProcessingLogRunStep runStep) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        if (runStep.getTraceId() == null) {
            throw messageLogs.tenant().notFound("Trace message of step " + runStep.getModelStepId());
        }
        MessageProcessingLogRunStep.TraceMessage traceMessage = messageLogs.tenant()
            .read(messageLogs.traceFile(runStep.getTraceId(), ".json"), MessageProcessingLogRunStep.TraceMessage.class, "Trace message " + runStep.getTraceId());
        if (!searchCriteria.isInitTraceMessageProperties()) {
            traceMessage.setProperties(null);
        }
        return traceMessage;
    }

    public byte[] getPayloadForMessage(RequestContext requestContext, String traceId) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        return messageLogs.tenant().readBytes(messageLogs.traceFile(traceId, ".bin"), "Payload of trace " + traceId);
    }

    public List<AdditionalPayloadEntry> getAttachmentsMetadata(RequestContext requestContext, String messageGuid) {
        return new MessageLogs(requestContext).entries(messageGuid, MessageLogs.ATTACHMENTS_FILE);
    }

    public List<AdditionalPayloadEntry> getMessageStoreEntriesPayloads(RequestContext requestContext, String messageGuid) {
        return new MessageLogs(requestContext).entries(messageGuid, MessageLogs.MESSAGE_STORE_FILE);
    }

    public byte[] getAttachment(RequestContext requestContext, String attachmentId) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        return messageLogs.tenant().readBytes(messageLogs.attachmentFile(attachmentId), "Attachment " + attachmentId);
    }

    public byte[] getPersistedAttachment(RequestContext requestContext, String entryId) {
        MessageLogs messageLogs = new MessageLogs(requestContext);
        return messageLogs.tenant().readBytes(messageLogs.attachmentFile(entryId), "Message store entry " + entryId);
    }

    private static Stream<MessageProcessingLog> select(RequestContext requestContext, Predicate<MessageProcessingLog> condition, boolean withCustomHeaders) {
        return new MessageLogs(requestContext).all().stream()
            .filter(condition)
            .map(log -> {
                if (!withCustomHeaders) {
                    log.setCustomHeaderProperties(null);
                }
                return log;
            });
    }
}
