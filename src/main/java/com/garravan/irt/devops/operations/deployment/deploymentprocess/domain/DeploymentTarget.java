package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

/**
 * One artifact to deploy or undeploy on one runtime location.
 */
public record DeploymentTarget(TrackedObject trackedObject, String runtime) {
}
