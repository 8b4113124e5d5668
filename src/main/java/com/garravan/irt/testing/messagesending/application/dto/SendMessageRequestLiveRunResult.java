/*
 * Lombok-generated data holder for the outcome of running a send message request live: where it
 * went, the response status, headers, time and body, and the correlation and log ids.
 */
package com.garravan.irt.testing.messagesending.application.dto;

import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class SendMessageRequestLiveRunResult {

    private String executionUrl;
    private String responseStatus;
    private List<Header> responseHeaders;
    private Date responseTimeExecution;
    private String correlationId;
    private String messageProcessingLogId;
    private String responseBody;
}
