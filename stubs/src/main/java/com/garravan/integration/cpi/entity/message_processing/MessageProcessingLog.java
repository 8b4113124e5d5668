// Stands in for MessageProcessingLog, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.message_processing;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class MessageProcessingLog {

    private String messageGuid;

    private String correlationId;

    private String applicationMessageId;

    private String applicationMessageType;

    private String integrationFlowName;

    private String status;

    private String customStatus;

    private String logLevel;

    private String sender;

    private String receiver;

    private Date logStart;

    private Date logEnd;

    private String runtimeLocationId;

    private String errorInformation;

    private List<CustomHeaderProperty> customHeaderProperties;

    private List<MessageProcessingLogRun> runs;
}
