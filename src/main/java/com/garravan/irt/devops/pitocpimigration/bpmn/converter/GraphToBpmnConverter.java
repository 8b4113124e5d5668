package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow.LocalProcessesEmbedder;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lays the main process graph out as iFlow BPMN. One interface branch gives a straight line from
 * the sender to the receiver; several are sent one after another by a multicast. Synchronous
 * scenarios call the receiver with a request-reply and map the response back. Polling JDBC
 * senders, which Cloud Integration has not, become a timer with a request-reply to the database.
 */
public class GraphToBpmnConverter {

    private static final int STEP_WIDTH = 150;
    private static final int ROW_HEIGHT = 120;

    private final MigrationOptions migrationOptions;
    private final Map<XsltKey, XsltData> xsltMap;
    private MigrationLogData migrationLogData = new MigrationLogData();

    public GraphToBpmnConverter(MigrationOptions migrationOptions, Map<XsltKey, XsltData> xsltMap) {
        this.migrationOptions = migrationOptions;
        this.xsltMap = xsltMap;
    }

    public GraphToBpmnConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    /**
     * A BPMN calculated on the client for this iFlow keeps its diagram layout.
     */
    public GraphToBpmnConversionResult convert(MainProcessConversionResult conversionResult, String calculatedXml) {
        BpmnBuilder builder = BpmnBuilder.create();
        List<MainProcessConversionResult.InterfaceBranch> branches = conversionResult.getReceiverBranches().stream()
            .flatMap(receiverBranch -> receiverBranch.getInterfaceBranches().stream())
            .toList();
        int rows = Math.max(branches.size(), 1);
        int width = STEP_WIDTH * (conversionResult.getSenderSteps().size() + maxSteps(branches) + 5);
        Element process = builder.addProcess("Integration Process", false);
        Element processParticipant = builder.addParticipant(
            String.format("Integration Process (%s)", migrationOptions.getProfileType()), "IntegrationProcess",
            process.getAttribute("id"), 250, 50, width, ROW_HEIGHT * (rows + 1)
        );
        int x = 300;
        int y = 100;
        String schedulerMessageFlowId = null;
        Element scheduledRequestReply = null;
        Element last;
        MainProcessConversionResult.Adapter senderAdapter = conversionResult.getSenderAdapter();
        if (senderAdapter.getAdapterType() == AdapterType.JDBC) {
            last = builder.addEvent(process, "startEvent", "Start Timer", "timerEventDefinition", "TimerStartEvent", x, y);
            Element requestReply = builder.addFlowNode(process, "serviceTask", "ServiceTask", "Poll " + senderAdapter.getPiChannel(),
                BpmnBuilder.properties("activityType", "ExternalCall", "componentVersion", "1.0",
                    "cmdVariantUri", "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4"), x += STEP_WIDTH, y, 100, 60);
            builder.addSequenceFlow(process, last, requestReply, null);
            Element database = builder.addParticipant("Database", "EndpointRecevier", null, x, 50 + ROW_HEIGHT * (rows + 1) + 50, 100, 140);
            Map<String, String> properties = new LinkedHashMap<>(senderAdapter.getProperties());
            properties.put("direction", "Receiver");
            schedulerMessageFlowId = builder.addMessageFlow(AdapterType.JDBC.getTitle(), requestReply, database, adapterProperties(properties)).getAttribute("id");
            scheduledRequestReply = requestReply;
            last = requestReply;
        } else {
            Element sender = builder.addParticipant("Sender", "EndpointSender", null, 100, 100, 100, 140);
            last = builder.addEvent(process, "startEvent", "Start", "messageEventDefinition", "MessageStartEvent", x, y);
            builder.addMessageFlow(adapterName(senderAdapter), sender, last, adapterProperties(senderAdapter.getProperties()));
        }
        for (MainProcessConversionResult.Step step : conversionResult.getSenderSteps()) {
            Element stepElement = builder.addStep(process, step, x += STEP_WIDTH, y);
            builder.addSequenceFlow(process, last, stepElement, null);
            last = stepElement;
        }
        Element branchStart = last;
        if (branches.size() > 1) {
            branchStart = builder.addFlowNode(process, "parallelGateway", "ParallelGateway", "Sequential Multicast",
                BpmnBuilder.properties("activityType", "SequentialMulticast", "componentVersion", "1.1",
                    "cmdVariantUri", "ctype::FlowstepVariant/cname::SequentialMulticast/version::1.1.0"), x += STEP_WIDTH, y, 40, 40);
            builder.addSequenceFlow(process, last, branchStart, null);
        }

        Map<String, String> piReceiverInfoToIFlowElementId = new LinkedHashMap<>();
        int branchX = x;
        for (int row = 0; row < branches.size(); row++) {
            MainProcessConversionResult.InterfaceBranch branch = branches.get(row);
            int branchY = y + row * ROW_HEIGHT;
            x = branchX;
            Element branchLast = branchStart;
            for (MainProcessConversionResult.Step step : branch.getRequestSteps()) {
                Element stepElement = builder.addStep(process, step, x += STEP_WIDTH, branchY);
                builder.addSequenceFlow(process, branchLast, stepElement, branchLast == branchStart ? branch.getCondition() : null);
                branchLast = stepElement;
            }
            Element receiver = builder.addParticipant(
                branch.getPiReceiverInfo(), "EndpointRecevier", null, 250 + width + 100, 50 + row * ROW_HEIGHT, 100, 100
            );
            MainProcessConversionResult.Adapter receiverAdapter = branch.getReceiverAdapter();
            Element messageFlow;
            if (conversionResult.isSynchronous() && branches.size() == 1) {
                Element requestReply = builder.addFlowNode(process, "serviceTask", "ServiceTask", "Request Reply",
                    BpmnBuilder.properties("activityType", "ExternalCall", "componentVersion", "1.0",
                        "cmdVariantUri", "ctype::FlowstepVariant/cname::ExternalCall/version::1.0.4"), x += STEP_WIDTH, branchY, 100, 60);
                builder.addSequenceFlow(process, branchLast, requestReply, branchLast == branchStart ? branch.getCondition() : null);
                messageFlow = builder.addMessageFlow(adapterName(receiverAdapter), requestReply, receiver, receiverProperties(receiverAdapter));
                branchLast = requestReply;
                for (MainProcessConversionResult.Step step : branch.getResponseSteps()) {
                    Element stepElement = builder.addStep(process, step, x += STEP_WIDTH, branchY);
                    builder.addSequenceFlow(process, branchLast, stepElement, null);
                    branchLast = stepElement;
                }
                Element end = builder.addEvent(process, "endEvent", "End", "messageEventDefinition", "MessageEndEvent", x += STEP_WIDTH, branchY);
                builder.addSequenceFlow(process, branchLast, end, null);
            } else {
                Element end = builder.addEvent(process, "endEvent", "End " + (row + 1), "messageEventDefinition", "MessageEndEvent", x += STEP_WIDTH, branchY);
                builder.addSequenceFlow(process, branchLast, end, branchLast == branchStart ? branch.getCondition() : null);
                messageFlow = builder.addMessageFlow(adapterName(receiverAdapter), end, receiver, receiverProperties(receiverAdapter));
            }
            piReceiverInfoToIFlowElementId.put(branch.getPiReceiverInfo(), messageFlow.getAttribute("id"));
        }
        if (branches.isEmpty()) {
            Element end = builder.addEvent(process, "endEvent", "End", "messageEventDefinition", "MessageEndEvent", x + STEP_WIDTH, y);
            builder.addSequenceFlow(process, last, end, null);
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.WARNING, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "The iFlow has no receiver", processParticipant.getAttribute("name")
            );
        }
        String elementAfterScheduler = scheduledRequestReply == null ? null : firstSuccessorId(builder, scheduledRequestReply);

        String bpmnXml = builder.toXml();
        if (StringUtils.isNotBlank(calculatedXml)) {
            bpmnXml = LocalProcessesEmbedder.replaceBpmnDiagram(bpmnXml, calculatedXml);
        }
        return new GraphToBpmnConversionResult(bpmnXml, piReceiverInfoToIFlowElementId, schedulerMessageFlowId, elementAfterScheduler);
    }

    /**
     * A channel mapping template marked only for retry gets the receiver adapter properties as
     * input and adds its output to them, e.g. retry intervals shared by all receivers.
     */
    private Map<String, String> receiverProperties(MainProcessConversionResult.Adapter adapter) {
        Map<String, String> properties = new LinkedHashMap<>(adapter.getProperties());
        XsltData retryTemplate = xsltMap.get(XsltKey.of(CommunicationChannelDirection.RECEIVER, adapter.getAdapterType(), true));
        if (retryTemplate == null) {
            retryTemplate = xsltMap.get(XsltKey.of(CommunicationChannelDirection.RECEIVER, AdapterType.ANY, true));
        }
        if (retryTemplate != null) {
            StringBuilder input = new StringBuilder("<properties>");
            properties.forEach((key, value) -> input.append("<property><key>").append(escape(key)).append("</key><value>")
                .append(escape(value)).append("</value></property>"));
            properties.putAll(BpmnBuilder.readProperties(retryTemplate.apply(input.append("</properties>").toString(), Map.of())));
        }
        return adapterProperties(properties);
    }

    private Map<String, String> adapterProperties(Map<String, String> properties) {
        Map<String, String> adapterProperties = new LinkedHashMap<>(properties);
        adapterProperties.putIfAbsent("ComponentNS", "sap");
        adapterProperties.putIfAbsent("cmdVariantUri", String.format(
            "ctype::AdapterVariant/cname::%s/vendor::SAP/version::1.0.0", properties.getOrDefault("ComponentType", "HTTP")
        ));
        return adapterProperties;
    }

    private static String adapterName(MainProcessConversionResult.Adapter adapter) {
        return adapter.getProperties().getOrDefault("Name", adapter.getAdapterType().getTitle());
    }

    private static String firstSuccessorId(BpmnBuilder builder, Element element) {
        NodeList sequenceFlows = builder.getDocument().getElementsByTagNameNS(BpmnBuilder.BPMN_NS, "sequenceFlow");
        for (int i = 0; i < sequenceFlows.getLength(); i++) {
            Element sequenceFlow = (Element) sequenceFlows.item(i);
            if (element.getAttribute("id").equals(sequenceFlow.getAttribute("sourceRef"))) {
                return sequenceFlow.getAttribute("targetRef");
            }
        }
        return null;
    }

    private static int maxSteps(List<MainProcessConversionResult.InterfaceBranch> branches) {
        return branches.stream()
            .mapToInt(branch -> branch.getRequestSteps().size() + branch.getResponseSteps().size())
            .max()
            .orElse(0);
    }

    private static String escape(String value) {
        return StringUtils.defaultString(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
