package com.garravan.irt.monitoring.alert.response;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A failed message of a Cloud Integration tenant, with the deployed artifact of its iFlow when
 * one is deployed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CpiMplReceivedAlert extends ReceivedAlert {

    private MessageProcessingLog messageProcessingLog;
    private IntegrationContent runtimeArtifact;

    /**
     * messageProcessingLog must not be null. runtimeArtifact may be null when no artifact of the
     * iFlow is deployed.
     */
    public CpiMplReceivedAlert(MessageProcessingLog messageProcessingLog, IntegrationContent runtimeArtifact) {
        this.messageProcessingLog = messageProcessingLog;
        this.runtimeArtifact = runtimeArtifact;
        // The message's end is the alert time: the next poll starts from the newest stored one.
        setAlertTime(messageProcessingLog.getLogEnd());
        // Copied as given, so it can be null.
        setErrorText(messageProcessingLog.getErrorInformation());
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_MPL_ALERT;
    }
}
