/*
 * Parses iFlow BPMN with BpmnBuilder and either adds a process built from an operation mapping's
 * request steps, or puts one document's diagram into another. embedOperationMappingIntoIFlow first
 * removes, or refuses to replace, any top-level process with the entity's name. It then appends a
 * participant below the current diagram and a linear chain of start, steps and end.
 * replaceBpmnDiagram keeps one document's model and copies in the other's diagram node. Both
 * return serialized XML and keep no state between calls.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnBuilder;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionProcessor;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Puts a migrated operation mapping into an existing iFlow as a local integration process, which
 * the iFlow then calls with a Process Call step.
 */
public final class LocalProcessesEmbedder {

    /**
     * Private constructor: the class offers only static methods.
     */
    private LocalProcessesEmbedder() {
    }

    /**
     * Processes are matched by their name attribute against the entity's name;
     * operationMappingName only appears in the exception message. With replaceExistingLocalProcess
     * false, the first match throws LocalProcessDuplicationException before anything is removed.
     * With true, every matching process is removed.
     */
    public static String embedOperationMappingIntoIFlow(
        String operationMappingName,
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        byte[] iflowBpmn,
        boolean replaceExistingLocalProcess
    ) {
        String processName = operationMappingEntity.getName();
        BpmnBuilder builder = BpmnBuilder.parse(iflowBpmn);
        // Only direct children of the root element are checked, so processes nested deeper are
        // never matched.
        for (Element process : BpmnBuilder.childElements(builder.getDocument().getDocumentElement())) {
            if (!"process".equals(process.getLocalName()) || !processName.equals(process.getAttribute("name"))) {
                continue;
            }
            if (!replaceExistingLocalProcess) {
                throw new LocalProcessDuplicationException(String.format(
                    "IFlow already has the local process '%s' of operation mapping %s", processName, operationMappingName
                ));
            }
            removeProcess(builder, process);
        }

        // Only the request mapping steps become process steps; the new HashSet passed here is not
        // read afterwards.
        List<MainProcessConversionResult.Step> steps = ConversionProcessor.mappingSteps(
            operationMappingEntity.getRequestMappingSteps(), archiveProgramNameToCpiScriptResourceMap, new HashSet<>()
        );
        // The new pool starts 60 below the bottom that the builder reports for the current
        // diagram.
        int y = builder.getDiagramBottom() + 60;
        Element process = builder.addProcess(processName, true);
        // The pool starts at x=250, and its width gives 150 per step plus three more slots: 2
        // steps give 150 * 5 = 750, with a fixed height of 140.
        builder.addParticipant(processName, "IntegrationProcess", process.getAttribute("id"), 250, y, 150 * (steps.size() + 3), 140);
        int x = 300;
        // Shapes move 150 to the right each time: the start is at x=300, steps follow at 450, 600
        // and so on, and the end sits 150 after the last step; events are placed at y+50, steps at
        // y+40.
        Element last = builder.addEvent(process, "startEvent", "Start", null, "StartEvent", x, y + 50);
        for (MainProcessConversionResult.Step step : steps) {
            // x is increased before it is used, so the first step lands at 450, not 300.
            Element stepElement = builder.addStep(process, step, x += 150, y + 40);
            // Each element is linked from the previous one, giving one straight sequence; with no
            // steps, the start links directly to the end at x=450.
            builder.addSequenceFlow(process, last, stepElement, null);
            last = stepElement;
        }
        Element end = builder.addEvent(process, "endEvent", "End", null, "EndEvent", x + 150, y + 50);
        builder.addSequenceFlow(process, last, end, null);
        return builder.toXml();
    }

    /**
     * Keeps the model of the original BPMN and takes the diagram (layout) of the calculated one.
     */
    public static String replaceBpmnDiagram(String originalXml, String calculatedXml) {
        // A blank input returns the other input unchanged; when both are blank, originalXml is
        // returned.
        if (StringUtils.isBlank(calculatedXml)) {
            return originalXml;
        }
        if (StringUtils.isBlank(originalXml)) {
            return calculatedXml;
        }
        BpmnBuilder original = BpmnBuilder.parse(originalXml.getBytes(StandardCharsets.UTF_8));
        BpmnBuilder calculated = BpmnBuilder.parse(calculatedXml.getBytes(StandardCharsets.UTF_8));
        Element diagram = original.getDiagram();
        // importNode deep-copies the diagram into the original document, because DOM refuses to
        // insert a node owned by another document.
        Node calculatedDiagram = original.getDocument().importNode(calculated.getDiagram(), true);
        // Replacing in place keeps the diagram at the same position among its siblings.
        diagram.getParentNode().replaceChild(calculatedDiagram, diagram);
        return original.toXml();
    }

    /**
     * Deletes a process together with every collaboration participant whose processRef equals the
     * process id.
     */
    private static void removeProcess(BpmnBuilder builder, Element process) {
        for (Element node : BpmnBuilder.childElements(process)) {
            // Every child except extensionElements is passed to builder.remove one by one before
            // the process element itself is removed.
            if (!"extensionElements".equals(node.getLocalName())) {
                builder.remove(node);
            }
        }
        // The collaboration is looked up by local name in the BPMN namespace among the root's
        // children.
        for (Element participant : BpmnBuilder.childElements(BpmnBuilder.firstElement(
            builder.getDocument().getDocumentElement(), BpmnBuilder.BPMN_NS, "collaboration"))) {
            if (process.getAttribute("id").equals(participant.getAttribute("processRef"))) {
                builder.remove(participant);
            }
        }
        builder.remove(process);
    }
}
