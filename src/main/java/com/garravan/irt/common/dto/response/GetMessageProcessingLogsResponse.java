/*
 * One page of message processing logs with total, current page and page counts, plus default from
 * and to dates.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class GetMessageProcessingLogsResponse {

    private List<MessageProcessingLog> messageProcessingLogs;
    private int totalMessagesCount;
    private int currentPageNumber;
    private int totalPagesCount;
    private Date defaultFromDate;
    private Date defaultToDate;
}
