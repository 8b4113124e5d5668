package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * Undeploying an artifact that is not deployed is nothing to do.
 */
class RuntimeArtifactNotDeployedException extends ApplicationException {

    /**
     * Fixed message, unlike the already-deployed case, which takes the caller's message.
     */
    RuntimeArtifactNotDeployedException() {
        super("Runtime artifact is not deployed");
    }
}
