/*
 * Holds the adapter framework data of one PI message as plain serializable fields.
 * ProReceivedAlertEnricher attaches it to a ProReceivedAlert as message metadata.
 */
package com.garravan.irt.monitoring.alert.response;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * Adapter framework data of the PI message an alert refers to.
 */
@Data
public class PiMessageData implements Serializable {

    private String messageId;
    private String referenceId;
    private String parentId;
    private String messageKey;
    private String direction;
    private String qualityOfService;
    private Date startTime;
    private String status;
    private String scenarioId;
    /**
     * A primitive, so it reads 0 when it is never set.
     */
    private int timesFailed;
    private String senderParty;
    private String senderService;
    private String interfaceName;
    private String interfaceNamespace;
    private String receiverParty;
    private String receiverService;
    /**
     * Both flags are primitives and read false when they are never set.
     */
    private boolean restartable;
    private boolean cancelable;
}
