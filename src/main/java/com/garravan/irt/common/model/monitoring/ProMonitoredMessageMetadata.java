/*
 * Holds the Pro-specific fields of a monitored message: start and end time, scenario, status, and
 * the sender and receiver party, component and interface.
 */
package com.garravan.irt.common.model.monitoring;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI message as listed by the PI message monitor.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ProMonitoredMessageMetadata extends MonitoredMessageMetadata {

    private Date startTime;

    private Date endTime;

    private String scenarioId;

    private String status;

    private String senderParty;

    private String senderComponent;

    /**
     * The interface name and namespace are stored separately; together they identify the
     * interface.
     */
    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverComponent;
}
