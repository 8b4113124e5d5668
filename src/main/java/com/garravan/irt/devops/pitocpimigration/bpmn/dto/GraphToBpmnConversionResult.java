package com.garravan.irt.devops.pitocpimigration.bpmn.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The BPMN of the iFlow and the iFlow elements that the migration post processing links to PI
 * receivers and, for polling senders, to the scheduled request-reply.
 */
@Getter
@ToString(exclude = "bpmnXmlCpiIflow")
@AllArgsConstructor
public class GraphToBpmnConversionResult {

    /**
     * Excluded from toString, so logging a result does not print the whole iFlow XML.
     */
    private final String bpmnXmlCpiIflow;

    private final Map<String, String> piReceiverInfoToIFlowElementId;

    private final String messageFlowIdOfRequestReplyRelatedToScheduler;

    private final String iflowElementIdAfterRequestReplyRelatedToScheduler;
}
