/*
 * Records a monitored message registered for an organization's agent and integration object, with
 * a short copy of the monitor and platform-specific metadata. The metadata field holds the
 * abstract type, so a CPI or Pro subclass instance sits behind it.
 */
package com.garravan.irt.common.model.monitoring;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message of a monitored integration object, registered when it was polled.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MonitoredMessage extends AbstractEntity {

    private String organizationId;

    private String agentId;

    private String integrationObjectId;

    /**
     * Only the monitor's id and name are kept with the message.
     */
    private IntegrationObjectMonitorShortInfo integrationObjectMonitorShortInfo;

    /**
     * When this tool registered the message, not when the message was processed.
     */
    private Date registrationDate;

    /**
     * The post-processing state is free text, not an enum.
     */
    private String postProcessingStatus;

    private MonitoredMessageMetadata monitoredMessageMetadata;

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntegrationObjectMonitorShortInfo {

        private String id;

        private String name;
    }
}
