package com.garravan.irt.service.supporttool.integration.pi.alerting;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One alert as the PI alert retrieve API hands it to a consumer.
 */
@Getter
@Setter
@ToString
public class SingleAlertsInformationType {

    private String msgId;
    private String scenarioId;
    private String channelParty;
    private String channelService;
    private String channel;
    private String errCat;
    private String errCode;
    private String errText;
    /**
     * Null when the payload had no timestamp or one that could not be parsed.
     */
    private Date timestamp;
}
