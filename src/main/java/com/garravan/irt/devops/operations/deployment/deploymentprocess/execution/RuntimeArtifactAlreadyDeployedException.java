package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * Deploying an artifact that already runs the deployed version is nothing to do.
 */
class RuntimeArtifactAlreadyDeployedException extends ApplicationException {

    /**
     * The caller's message is passed through unchanged.
     */
    RuntimeArtifactAlreadyDeployedException(String message) {
        super(message);
    }
}
