/*
 * Parses iFlow BPMN bytes with the camunda model API and registers the ifl property element types,
 * so that those extension elements can be handled as generic model types. It also indexes the
 * message flows by the ids of their source and target elements. Callers reach property children
 * through the key and value element types, find the flow attached to a node through the two maps,
 * and write the changed XML back with validateAndSerializeModel.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.xml.impl.ModelInstanceImpl;
import org.camunda.bpm.model.xml.type.ModelElementType;

/**
 * The BPMN model of an iFlow (.iflw) with the SAP extension types registered: ifl:property and
 * its un-namespaced key and value children, which the camunda model does not know.
 */
@Getter
public class IFlowBpmnModelInstance {

    public static final String IFL_NAMESPACE = "http:///com.sap.ifl.model/Ifl.xsd";

    private final BpmnModelInstance modelInstance;

    private final ModelElementType keyElementType;

    private final ModelElementType valueElementType;

    private final List<MessageFlow> messageFlows;

    /**
     * Holds one flow per source id; a later flow with the same source replaces an earlier one, and
     * the target map behaves the same way.
     */
    private final Map<String, MessageFlow> sourceIdToMessageFlow = new HashMap<>();

    private final Map<String, MessageFlow> targetIdToMessageFlow = new HashMap<>();

    private IFlowBpmnModelInstance(BpmnModelInstance modelInstance) {
        this.modelInstance = modelInstance;
        // The cast depends on the camunda implementation class, which provides
        // registerGenericType.
        ModelInstanceImpl modelInstanceImpl = (ModelInstanceImpl) modelInstance;
        // The first registration rebuilds the model that all BPMN instances share.
        synchronized (IFlowBpmnModelInstance.class) {
            // Locking on the class keeps registrations from concurrent constructions from running
            // at the same time.
            modelInstanceImpl.registerGenericType(IFL_NAMESPACE, "property");
            this.keyElementType = modelInstanceImpl.registerGenericType(null, "key");
            this.valueElementType = modelInstanceImpl.registerGenericType(null, "value");
        }
        // Copies into a list of its own, independent of the collection the model returns.
        this.messageFlows = new ArrayList<>(modelInstance.getModelElementsByType(MessageFlow.class));
        for (MessageFlow messageFlow : messageFlows) {
            // Flows without a resolvable source or target are left out of the matching map.
            if (messageFlow.getSource() != null) {
                sourceIdToMessageFlow.put(messageFlow.getSource().getId(), messageFlow);
            }
            if (messageFlow.getTarget() != null) {
                targetIdToMessageFlow.put(messageFlow.getTarget().getId(), messageFlow);
            }
        }
    }

    public static IFlowBpmnModelInstance create(byte[] bpmnModelXml) {
        try {
            return new IFlowBpmnModelInstance(Bpmn.readModelFromStream(new ByteArrayInputStream(bpmnModelXml)));
        } catch (RuntimeException ex) {
            throw new ApplicationModelException("Couldn't read the BPMN model of the IFlow: " + ex.getMessage(), ex);
        }
    }

    public byte[] validateAndSerializeModel() {
        // Validation runs first, so an invalid model throws the camunda exception before any bytes
        // are written.
        Bpmn.validateModel(modelInstance);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Bpmn.writeModelToStream(outputStream, modelInstance);
        return outputStream.toByteArray();
    }
}
