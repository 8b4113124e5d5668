package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.monitoring.alert.response.PiMessageData;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What a PI/PO alert is about: the message and channel it names, the adapter data of the message
 * and the integration object it was matched to.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ProAlertMetadata extends AbstractEntity {

    private String alertId;

    private String msgId;

    private String scenarioId;

    /**
     * Party, service and channel name together identify the communication channel the alert names.
     */
    private String channelParty;

    private String channelService;

    private String channelName;

    private String errorCategory;

    private String errorCode;

    private PiMessageData messageMetadata;

    /**
     * Type, name and id of the integration object the alert was matched to.
     */
    private IntegrationObjectType relatedIntegrationObjectType;

    private String relatedIntegrationObjectName;

    private String relatedIntegrationObjectId;
}
