/*
 * Keeps deployment processes in a Caffeine cache keyed by request id, so status and cancel calls
 * can find a process after the start call has returned. An entry expires 12 hours after it was
 * last written. A lookup of an unknown or expired id throws an application exception.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/**
 * Holds the running deployment processes in memory by id for 12 hours after their start.
 */
@Service
public class DeploymentProcessManager {

    /**
     * register is the only writer here, so expiry counts from registration unless the same id is
     * registered again.
     */
    private final Cache<String, DeploymentProcess> deploymentProcesses = Caffeine.newBuilder()
        .expireAfterWrite(12, TimeUnit.HOURS)
        .build();

    public void register(DeploymentProcess deploymentProcess) {
        // Registering an id that is already present replaces the entry and restarts its 12 hours.
        deploymentProcesses.put(deploymentProcess.getRequestId(), deploymentProcess);
    }

    public DeploymentProcess get(String processId) {
        DeploymentProcess deploymentProcess = deploymentProcesses.getIfPresent(processId);
        if (deploymentProcess == null) {
            // Expired and never-registered ids give the same error.
            throw new ApplicationException(String.format("Deployment process %s is not found", processId));
        }
        return deploymentProcess;
    }
}
