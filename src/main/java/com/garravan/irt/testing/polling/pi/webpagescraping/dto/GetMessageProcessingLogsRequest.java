package com.garravan.irt.testing.polling.pi.webpagescraping.dto;

import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;

import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * Search of Cloud Integration message processing logs through a saved message monitor filter,
 * narrowed by the optional fields; a page holds a fixed number of logs.
 */
@Data
public class GetMessageProcessingLogsRequest {

    private String messageMonitorFilterId;
    private Date fromDate;
    private Date toDate;
    /**
     * A primitive, so an unset page number is 0, the same as asking for page 0.
     */
    private int pageNumber;
    private List<String> iflowNames;
    private List<MessageMonitorFilterStatus> statuses;
    private String correlationId;
    private String sender;
    private String receiver;
    private String customStatus;
    private String messageGuid;
    private String applicationMessageId;
    private String applicationMessageType;
    private String customHeaderName;
    private String customHeaderValue;
}
