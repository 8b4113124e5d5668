/*
 * Provides REST endpoints to start a deployment process and to poll one by its id. Starting checks
 * the caller's roles and reads the current user once. It hands the DTO to the process starter
 * together with that user's organization id, name and technical id. The response data is the new
 * process id, while the run continues in the background. Polling passes the id with the caller's
 * organization id, and the starter reports processes of other organizations as not found.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.process.DeploymentProcessStarter;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Deploys or undeploys objects on a system and reports how the run goes.
 */
@Slf4j
@RestController
@RequestMapping("/api/deployment")
@RequiredArgsConstructor
public class DeploymentController {

    /**
     * This one collaborator validates, registers and launches processes, and also serves them back
     * for polling.
     */
    private final DeploymentProcessStarter deploymentProcessStarter;
    private final UserSearchService userSearchService;

    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto startDeploymentProcess(@RequestBody DeploymentRequestDto deploymentRequestDto) {
        log.debug("POST /api/deployment. Request body: {}", deploymentRequestDto);
        // The user is read once, so the organization id, name and technical id all come from the
        // same user object.
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        return ResponseDto.create().data(deploymentProcessStarter.startDeploymentProcess(
            deploymentRequestDto, currentUser.getOrganizationId(), currentUser.getName(), currentUser.getTechnicalId()));
    }

    /**
     * Carries no role restriction; the organization check in the starter decides whether a process
     * is returned.
     */
    @GetMapping(value = "/{requestId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getDeploymentProcess(@PathVariable("requestId") String requestId) {
        // Returns the whole process object, synced by the starter, so clients see its counters and
        // state.
        return ResponseDto.create().data(deploymentProcessStarter.getDeploymentProcess(requestId, userSearchService.retrieveOrganizationId()));
    }
}
