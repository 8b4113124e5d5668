/*
 * Turns the request mapping steps of one operation mapping into a linear iFlow and returns it as
 * BPMN XML. The steps are first derived and checked. The sender adapter properties are then built
 * from the sender template. Finally a fresh BpmnBuilder lays out a start event, one element per
 * step and an end event, chained by sequence flows. Nothing is kept between calls.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnBuilder;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Builds the mapping iFlow of a B2B scenario: Trading Partner Management calls it over
 * ProcessDirect at its URL, it runs the programs of the operation mapping and replies.
 */
public class B2BIFlowCreator {

    /**
     * The default sender channel mapping template makes the sender adapter; it gets a PI style
     * channel with the ProcessDirect address to work on.
     */
    public String createB2BScenarioIFlow(
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
        XsltData senderXsltData,
        String iflowProcessDirectUrl
    ) {
        // Only request steps are used. The script collections linked by custom scripts go into a
        // set that is then discarded, so this method does not report them.
        List<MainProcessConversionResult.Step> steps = ConversionProcessor.mappingSteps(
            operationMappingEntity.getRequestMappingSteps(), archiveProgramNameToCpiScriptResourceMap, new HashSet<>()
        );
        // Fails before any BPMN is built when a message mapping step has no converted B2B mapping
        // data under its step name; script and XSLT steps are not checked.
        for (MainProcessConversionResult.Step step : steps) {
            if (step.getType() == MainProcessConversionResult.StepType.MESSAGE_MAPPING
                && !messageMappingNameToB2BMessageMappingDataMap.containsKey(step.getName())) {
                throw new ConversionException(String.format("Message mapping %s is not converted", step.getName()));
            }
        }
        // The template is applied to a minimal channel XML holding only the ProcessDirect adapter
        // type and the address, and also gets the URL as a parameter; copying into a LinkedHashMap
        // makes the result changeable in the template's order.
        Map<String, String> senderProperties = new LinkedHashMap<>(BpmnBuilder.readProperties(senderXsltData.apply(
            String.format("<CommunicationChannel><AdapterType>ProcessDirect</AdapterType><Address>%s</Address></CommunicationChannel>", iflowProcessDirectUrl),
            Map.of("iflowProcessDirectUrl", iflowProcessDirectUrl)
        )));
        // These three entries overwrite whatever the template produced, so the adapter is always a
        // ProcessDirect sender on the given URL; Name and the variant URI below are only defaults.
        senderProperties.put("ComponentType", "ProcessDirect");
        senderProperties.put("direction", "Sender");
        senderProperties.put("address", iflowProcessDirectUrl);
        senderProperties.putIfAbsent("Name", "ProcessDirect");
        senderProperties.putIfAbsent("cmdVariantUri", "ctype::AdapterVariant/cname::ProcessDirect/vendor::SAP/version::1.0.0");

        BpmnBuilder builder = BpmnBuilder.create();
        Element process = builder.addProcess("Integration Process", false);
        // The pool width grows by 150 per step plus three more slots, e.g. 4 steps give 150 * 7 =
        // 1050.
        builder.addParticipant("Integration Process", "IntegrationProcess", process.getAttribute("id"), 250, 50, 150 * (steps.size() + 3), 160);
        Element sender = builder.addParticipant("TPM", "EndpointSender", null, 100, 60, 100, 140);
        int x = 300;
        // Elements are placed left to right 150 apart from x = 300, and last holds the element the
        // next sequence flow starts from.
        Element last = builder.addEvent(process, "startEvent", "Start", "messageEventDefinition", "MessageStartEvent", x, 110);
        builder.addMessageFlow("ProcessDirect", sender, last, senderProperties);
        for (MainProcessConversionResult.Step step : steps) {
            // x is increased before use, so two steps land at 450 and 600 and the end event at
            // 750.
            Element stepElement = builder.addStep(process, step, x += 150, 100);
            builder.addSequenceFlow(process, last, stepElement, null);
            last = stepElement;
        }
        Element end = builder.addEvent(process, "endEvent", "End", "messageEventDefinition", "MessageEndEvent", x + 150, 110);
        builder.addSequenceFlow(process, last, end, null);
        return builder.toXml();
    }
}
