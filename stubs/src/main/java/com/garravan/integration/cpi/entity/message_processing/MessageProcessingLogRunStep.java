// Stands in for MessageProcessingLogRunStep, an entity of the maker's Cloud Integration client library: one step of a message processing run.
package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogRunStep {

    private String runId;

    private int childCount;

    private String messageProcessingLogId;

    private String modelStepId;

    private String activity;

    private String branchId;

    private Date stepStart;

    private String traceId;

    private boolean relatesToFirstMpl;

    @Data
    @NoArgsConstructor
    public static class TraceMessage {

        private String traceId;

        private List<MessageRunStepProperty> properties;
    }
}
