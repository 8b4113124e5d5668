// Stand-in for the message monitoring store of a Cloud Integration tenant: message processing logs with runs, steps, payloads and attachments under message-processing-logs/<guid>/.
package com.garravan.integration.cpi.stub;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.AdditionalPayloadEntry;
import com.garravan.integration.cpi.entity.message_processing.CustomHeaderProperty;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRun;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Ids of runs, trace messages and attachments start with the guid of their log and an underscore
 * ("<guid>_run1", "<guid>_trace2", "<guid>_att1"), so each can be found from its id alone.
 */
public class MessageLogs {

    public static final String FOLDER = "message-processing-logs";

    public static final String LOG_FILE = "log.json";

    public static final String RUNS_FILE = "runs.json";

    public static final String ATTACHMENTS_FILE = "attachments.json";

    public static final String MESSAGE_STORE_FILE = "message-store.json";

    private final Tenant tenant;

    private final String location;

    public MessageLogs(RequestContext context) {
        this.tenant = Tenant.of(context);
        this.location = new Runtime(context).location();
    }

    public Tenant tenant() {
        return tenant;
    }

    public static String guidOf(String id) {
        int separator = id.indexOf('_');
        return separator < 0 ? id : id.substring(0, separator);
    }

    public Path folder(String guid) {
        return tenant.path(FOLDER, guid);
    }

    // Logs of this runtime location, oldest end first; a log without location belongs to the default runtime.
    public List<MessageProcessingLog> all() {
        return tenant.children(tenant.path(FOLDER)).stream()
            .map(folder -> find(Tenant.nameOf(folder)))
            .flatMap(Optional::stream)
            .filter(log -> Objects.equals(log.getRuntimeLocationId() == null ? Runtime.DEFAULT_LOCATION : log.getRuntimeLocationId(), location))
            .sorted(Comparator.comparing(MessageProcessingLog::getLogEnd, Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(MessageProcessingLog::getMessageGuid))
            .toList();
    }

    // The folder name is the guid, so a log.json put there by hand may leave it out.
    public Optional<MessageProcessingLog> find(String guid) {
        return tenant.find(folder(guid).resolve(LOG_FILE), MessageProcessingLog.class).map(log -> {
            log.setMessageGuid(guid);
            return log;
        });
    }

    public MessageProcessingLog get(String guid) {
        return find(guid).orElseThrow(() -> tenant.notFound("Message processing log " + guid));
    }

    public List<MessageProcessingLogRun> runs(String guid) {
        return tenant.readList(folder(guid).resolve(RUNS_FILE), MessageProcessingLogRun.class);
    }

    public List<AdditionalPayloadEntry> entries(String guid, String fileName) {
        return tenant.readList(folder(guid).resolve(fileName), AdditionalPayloadEntry.class);
    }

    public Path traceFile(String traceId, String extension) {
        return folder(guidOf(traceId)).resolve("trace").resolve(Tenant.fileName(traceId) + extension);
    }

    public Path attachmentFile(String attachmentId) {
        return folder(guidOf(attachmentId)).resolve("attachments").resolve(Tenant.fileName(attachmentId));
    }

    // What the runtime writes when a message runs through a deployed iFlow: one run with a start and an end step, payloads only at TRACE level.
    public MessageProcessingLog record(String iFlowName, String correlationId, Map<String, String> headers, byte[] body, String logLevel, Date start) {
        String guid = UUID.randomUUID().toString().replace("-", "");
        Date end = new Date();

        MessageProcessingLog log = new MessageProcessingLog();
        log.setMessageGuid(guid);
        log.setCorrelationId(correlationId);
        log.setApplicationMessageId(headers.get("SAP_ApplicationID"));
        log.setApplicationMessageType(headers.get("SAP_MessageType"));
        log.setSender(headers.get("SAP_Sender"));
        log.setReceiver(headers.get("SAP_Receiver"));
        log.setIntegrationFlowName(iFlowName);
        // Every message recorded here ends as COMPLETED with a single run, whatever its body; a
        // real tenant also records states such as FAILED, RETRY or ESCALATED when a step fails.
        log.setStatus("COMPLETED");
        log.setLogLevel(logLevel);
        log.setLogStart(start);
        log.setLogEnd(end);
        log.setRuntimeLocationId(location);
        List<CustomHeaderProperty> customHeaders = new ArrayList<>();
        headers.forEach((name, value) -> {
            // In this stub every header not starting with SAP_ becomes a custom header property,
            // while a real tenant lists only the properties the flow adds itself through the
            // message log API, for example with addCustomHeaderProperty in a script.
            if (!name.startsWith("SAP_")) {
                CustomHeaderProperty property = new CustomHeaderProperty();
                property.setName(name);
                property.setValue(value);
                customHeaders.add(property);
            }
        });
        log.setCustomHeaderProperties(customHeaders);

        MessageProcessingLogRun run = new MessageProcessingLogRun();
        run.setId(guid + "_run1");
        run.setMessageProcessingLogId(guid);
        run.setOverallState("COMPLETED");
        run.setLogLevel(logLevel);
        run.setRunStart(start);
        run.setRunStop(end);
        List<MessageProcessingLogRunStep> steps = new ArrayList<>();
        String[] activities = {"StartEvent", "EndEvent"};
        for (int index = 0; index < activities.length; index++) {
            MessageProcessingLogRunStep step = new MessageProcessingLogRunStep();
            step.setRunId(run.getId());
            step.setChildCount(index + 1);
            step.setMessageProcessingLogId(guid);
            step.setModelStepId(activities[index] + "_" + (index + 1));
            step.setActivity(activities[index]);
            step.setBranchId("1");
            step.setStepStart(index == 0 ? start : end);
            if ("TRACE".equals(logLevel)) {
                step.setTraceId(guid + "_trace" + (index + 1));
                MessageProcessingLogRunStep.TraceMessage traceMessage = new MessageProcessingLogRunStep.TraceMessage();
                traceMessage.setTraceId(step.getTraceId());
                List<MessageRunStepProperty> properties = new ArrayList<>();
                headers.forEach((name, value) -> {
                    MessageRunStepProperty property = new MessageRunStepProperty();
                    property.setName(name);
                    property.setValue(value);
                    property.setPropertyType("HEADER");
                    properties.add(property);
                });
                traceMessage.setProperties(properties);
                tenant.write(traceFile(step.getTraceId(), ".json"), traceMessage);
                tenant.writeBytes(traceFile(step.getTraceId(), ".bin"), body);
            }
            steps.add(step);
        }
        run.setRunSteps(steps);

        tenant.write(folder(guid).resolve(RUNS_FILE), List.of(run));
        tenant.write(folder(guid).resolve(LOG_FILE), log);
        return log;
    }
}
