/*
 * Holds the metadata read from an iFlow's model: sender and receiver metadata, the ids of
 * finishing steps and send steps, a step id to name map, and a parallel multicast flag. All fields
 * are final, set once through the all-arguments constructor and read through getters, with no
 * setters.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What IFlowModelParser reads from the BPMN model of an iFlow.
 */
@Getter
@ToString
@AllArgsConstructor
public class ParsedIFlowData {

    private final List<SenderMetadata> senderMetadataList;

    private final List<ReceiverMetadata> receiverMetadataList;

    private final List<String> finishingModelStepIds;

    private final Map<String, String> modelStepIdToName;

    private final List<String> sendStepIds;

    private final boolean hasParallelMulticastAndNotUpdatedManuallyYet;
}
