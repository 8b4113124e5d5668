/*
 * Wraps a deployed artifact reported in error into a received alert of the runtime artifact type,
 * dated by its deployment time and carrying its error information as the alert text.
 */
package com.garravan.irt.monitoring.alert.response;

import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A deployed artifact in ERROR status.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CpiRuntimeArtifactReceivedAlert extends ReceivedAlert {

    private IntegrationContent runtimeArtifact;

    public CpiRuntimeArtifactReceivedAlert(IntegrationContent runtimeArtifact) {
        this.runtimeArtifact = runtimeArtifact;
        // The deployment time dates the alert, so an artifact that stays in error keeps the same
        // alert time until it is deployed again.
        setAlertTime(runtimeArtifact.getDeployedOn());
        setErrorText(runtimeArtifact.getErrorInformation());
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_RUNTIME_ARTIFACT_ALERT;
    }
}
