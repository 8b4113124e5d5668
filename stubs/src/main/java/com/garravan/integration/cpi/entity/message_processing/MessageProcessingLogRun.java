// Stands in for MessageProcessingLogRun, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLogRun {

    private String id;

    private String messageProcessingLogId;

    private String overallState;

    private String logLevel;

    private Date runStart;

    private Date runStop;

    private List<MessageProcessingLogRunStep> runSteps;
}
