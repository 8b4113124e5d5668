package com.garravan.irt.pro.integration.jco.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the message overview of the ABAP integration engine (table SXMSPMAST), with the
 * values as the RFC returns them.
 */
@Data
@NoArgsConstructor
public class AbapMessageEntry {

    private String messageId;
    private String parentId;
    private String pid;
    private String messageState;
    private String executionTime;
    private String processingType;
    /**
     * The counts and the execution time stay as the RFC's text, so parse them before comparing
     * them as numbers.
     */
    private String childCount;
    private String versionsCount;
    private String senderParty;
    private String senderService;
    private String receiverParty;
    private String receiverService;
    private String outboundInterfaceName;
    private String outboundInterfaceNamespace;
}
