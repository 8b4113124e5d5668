/*
 * Carries the parameters of a deploy or undeploy request and checks them through a caller-supplied
 * validator before use. The batch, delay and timeout fields start with defaults, so a request that
 * omits them still passes the range checks.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

import com.garravan.irt.common.util.Validator;

import java.io.Serializable;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class DeploymentRequestDto implements Serializable {

    private Operation operation;
    private String agentId;
    private List<String> trackedObjectGroupIds;
    private String runtimeLocationId;

    /**
     * Defaults are 10 objects per batch, no delay and a 300-second timeout. validate requires the
     * batch size and the timeout to be above zero and the delay to be within 0 to 60.
     */
    private int deploymentBatchSize = 10;
    private int deploymentDelayInSeconds = 0;
    private int deploymentTimeoutInSeconds = 300;
    private boolean deployMissingDependentArtifacts;

    private boolean processDependentArtifactsForcibly;

    /**
     * Runs the checks in a fixed order, starting with agentId. runtimeLocationId and the two
     * boolean flags are not checked here.
     */
    public void validate(Validator<IllegalArgumentException> illegalArgumentExceptionValidator) {
        illegalArgumentExceptionValidator.requireStringIsNotBlank(
            agentId,
            "agentId must be defined"
        );
        illegalArgumentExceptionValidator.requireObjectIsNotNull(
            operation,
            "operation must be defined"
        );
        illegalArgumentExceptionValidator.requireCollectionIsNotEmpty(
            trackedObjectGroupIds,
            "trackedObjectGroupIds must be defined and not empty"
        );
        illegalArgumentExceptionValidator.requireConditionIsMet(
            () -> deploymentBatchSize > 0,
            "deploymentBatchSize must be > 0"
        );
        illegalArgumentExceptionValidator.requireConditionIsMet(
            () -> deploymentDelayInSeconds >= 0 && deploymentDelayInSeconds <= 60,
            "deploymentDelayInSeconds must be in range [0..60]"
        );
        illegalArgumentExceptionValidator.requireConditionIsMet(
            () -> deploymentTimeoutInSeconds > 0,
            "deploymentTimeoutInSeconds must be > 0"
        );
    }

    /**
     * The title holds a display label that is separate from the constant name.
     */
    public enum Operation {

        DEPLOY("Deploy"),
        UNDEPLOY("Undeploy");

        @Getter
        private String title;

        Operation(String title) {
            this.title = title;
        }
    }
}
