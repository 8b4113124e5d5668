/*
 * Builds, registers and launches deployment processes and serves them back to callers.
 * startDeploymentProcess validates the DTO and the DevOps license, then wraps the DTO with the
 * user fields in a process request. The initializer then resolves and checks the process data. The
 * process is registered in the manager and sent to the SEDA route, and its id is returned while
 * the run continues asynchronously. The route calls finishDeploymentProcess when the run ends, and
 * the lookup and cancel methods hide processes that belong to other organizations.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcessInitializer;
import com.garravan.irt.service.LicenseService;

import java.util.Date;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Starts deploy and undeploy runs; the request is checked and its objects resolved before the run
 * is handed to the deployment route, so a bad request fails at once.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DeploymentProcessStarter {

    private final DeploymentProcessInitializer deploymentProcessInitializer;
    private final DeploymentProcessManager deploymentProcessManager;
    private final ProducerTemplate producerTemplate;
    private final LicenseService licenseService;

    public String startDeploymentProcess(DeploymentRequestDto deploymentRequestDto, String organizationId, String currentUserName, String currentUserTechnicalId) {
        // The validator throws IllegalArgumentException, so an invalid DTO fails the call before
        // any process exists.
        deploymentRequestDto.validate(new Validator<>(IllegalArgumentException::new, false, ""));
        // The license is checked only after the DTO, so a malformed request is reported before a
        // license problem.
        licenseService.validateDevOpsLicenseEndDate(organizationId, false);
        DeploymentProcess.Request request = new DeploymentProcess.Request();
        request.setOrganizationId(organizationId);
        request.setCurrentUserName(currentUserName);
        request.setCurrentUserTechnicalId(currentUserTechnicalId);
        request.setBusinessData(deploymentRequestDto);
        // A random UUID serves as both the process id returned to the client and the cache key.
        DeploymentProcess deploymentProcess = new DeploymentProcess(UUID.randomUUID().toString(), request);
        // Runs synchronously; if it throws, nothing is registered or queued, so a bad request
        // fails at once.
        deploymentProcessInitializer.initAndValidateProcessData(deploymentProcess);
        deploymentProcess.logProgress(String.format(
            "%s of %d objects started by %s", deploymentRequestDto.getOperation().getTitle(), deploymentProcess.getTrackedObjects().size(), currentUserName));
        // The process is registered before it is queued, so the returned id can be polled
        // immediately.
        deploymentProcessManager.register(deploymentProcess);
        // This is a SEDA endpoint, so the call returns once the process is queued, not when the
        // deployment ends.
        producerTemplate.sendBody(DeploymentProcessPipeline.DEPLOYMENT_PROCESS_ROUTE, deploymentProcess);
        return deploymentProcess.getRequestId();
    }

    public DeploymentProcess getDeploymentProcess(String processId, String organizationId) {
        DeploymentProcess deploymentProcess = deploymentProcessManager.get(processId);
        // Uses the same message as a missing id, so a caller cannot tell another organization's
        // process from an unknown one.
        if (!deploymentProcess.getOrganizationId().equals(organizationId)) {
            throw new ApplicationException(String.format("Deployment process %s is not found", processId));
        }
        // Every read calls syncResult before handing the process out, as the finishing step also
        // does.
        deploymentProcess.syncResult();
        return deploymentProcess;
    }

    /**
     * Objects not yet started are skipped; started ones run to their end.
     */
    public void cancelDeploymentProcess(String processId, String organizationId) {
        // Reuses the lookup, so cancelling another organization's process fails as not found.
        DeploymentProcess deploymentProcess = getDeploymentProcess(processId, organizationId);
        // Only a flag; nothing here stops the run, which continues until it checks the flag.
        deploymentProcess.setCancelled(true);
        deploymentProcess.logProgress("Cancellation requested");
    }

    /**
     * Finishing step of the deployment route.
     */
    public void finishDeploymentProcess(@Body DeploymentProcess deploymentProcess, @Header("errorMessage") String errorMessage) {
        // The header is null on success because the route removes it before the run starts.
        if (errorMessage != null) {
            deploymentProcess.appendToErrorMessage(errorMessage);
        }
        // The end time is set before the finished flag and the final sync, so a process marked
        // finished already has its end time.
        deploymentProcess.setEndTime(new Date());
        deploymentProcess.setFinished(true);
        deploymentProcess.syncResult();
        // A cancelled run that also failed keeps its appended error but logs the cancellation
        // message.
        deploymentProcess.logProgress(deploymentProcess.isCancelled() ? "Process was cancelled" : "Process is finished");
    }
}
