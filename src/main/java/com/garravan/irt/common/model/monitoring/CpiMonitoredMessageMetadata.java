/*
 * Holds the Cloud Integration-specific fields of a monitored message, taken from its message
 * processing log: identifiers, status, timing, sender, receiver and a web link.
 */
package com.garravan.irt.common.model.monitoring;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A message processing log of Cloud Integration.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CpiMonitoredMessageMetadata extends MonitoredMessageMetadata {

    private String messageId;

    private String correlationId;

    private String status;

    private String customStatus;

    private String logLevel;

    /**
     * logStart and logEnd mark the span of the processing log.
     */
    private Date logStart;

    private Date logEnd;

    private String applicationMessageId;

    private String applicationMessageType;

    private String sender;

    private String receiver;

    /**
     * Custom headers are kept as a single raw string and are not parsed into fields.
     */
    private String customHeaders;

    private String alternateWebLink;
}
