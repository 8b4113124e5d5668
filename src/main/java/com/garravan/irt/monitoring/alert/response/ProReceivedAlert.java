/*
 * Copies the fields of one PI alert entry into a received alert of the PRO type, and leaves room
 * for the message metadata and payload that ProReceivedAlertEnricher adds later.
 */
package com.garravan.irt.monitoring.alert.response;

import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * An alert read from a PI alert consumer; message data, payload and the related integration
 * object are added by ProReceivedAlertEnricher.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ProReceivedAlert extends ReceivedAlert {

    private String msgId;
    private String scenarioId;
    private String channelParty;
    private String channelService;
    private String channelName;
    private String errorCategory;
    private String errorCode;
    /**
     * Null until enrichment sets it.
     */
    private PiMessageData messageMetadata;
    /**
     * Raw payload bytes, null until enrichment sets them.
     */
    private byte[] messagePayload;

    /**
     * Field names are mapped rather than copied one to one: channel becomes channelName, errCat
     * becomes errorCategory and errCode becomes errorCode. The alert time and error text go to the
     * base class.
     */
    public ProReceivedAlert(SingleAlertsInformationType alert) {
        this.msgId = alert.getMsgId();
        this.scenarioId = alert.getScenarioId();
        this.channelParty = alert.getChannelParty();
        this.channelService = alert.getChannelService();
        this.channelName = alert.getChannel();
        this.errorCategory = alert.getErrCat();
        this.errorCode = alert.getErrCode();
        setAlertTime(alert.getTimestamp());
        setErrorText(alert.getErrText());
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.PRO_ALERT;
    }
}
