/*
 * Exposes REST endpoints under /api/agreements that start agreement action processes and read back
 * their state. The activate, deactivate, update and delete endpoints each stamp the authenticated
 * user's name, technical id and organization id onto the request body, pass it to the process API
 * and answer with the id of the started process. Reading a result goes through the process manager
 * instead, and only succeeds when the stored context's organization id equals the caller's. Every
 * endpoint requires one of the same three roles.
 */
package com.garravan.irt.rest.agreement;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agreement.api.AgreementActionManagementProcessApi;
import com.garravan.irt.service.agreement.api.dto.AgreementActionProcessRequest;
import com.garravan.irt.service.agreement.domain.AgreementActionProcessContext;
import com.garravan.irt.service.agreement.process.AgreementActionProcessManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agreements")
@RequiredArgsConstructor
public class AgreementController {

    /**
     * Supplies the authenticated user and the caller's organization id, used both to stamp
     * outgoing requests and to check that a result being read belongs to the caller.
     */
    private final UserSearchService userSearchService;

    /**
     * Read side: looks up the stored context of a process by its id.
     */
    private final AgreementActionProcessManager agreementActionProcessManager;

    /**
     * Write side: starts a process from a stamped request and returns its id as a string.
     */
    private final AgreementActionManagementProcessApi agreementActionManagementProcessApi;

    @GetMapping(path = "/result/{processId}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto getAgreementProcess(@PathVariable String processId) {
        log.debug("GET /api/agreements/result/{}", processId);

        // Returns the context for the given process id; a process of another organization is
        // reported as not found, the same as a missing one.
        AgreementActionProcessContext agreementActionProcessContext = agreementActionProcessManager.getAgreementActionProcessContext(processId);
        // On a mismatch the ApplicationException goes to
        // RootExceptionHandler.handleApplicationException, so the caller gets a 500 response with
        // a trace id rather than the context.
        if (!userSearchService.retrieveOrganizationId().equals(agreementActionProcessContext.getOrganizationId())) {
            throw new ApplicationException(String.format("AgreementActionProcessContext with processId %s is null", processId));
        }
        return ResponseDto.create().data(agreementActionProcessContext);
    }

    @PostMapping("/activate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto activateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/activate Request body: {}", agreementActionProcessRequest);
        // Must run before the process is started: it overwrites the user and organization fields
        // of the body with the authenticated user's values, so anything the client sent in those
        // fields is replaced.
        attachCurrentUserInfo(agreementActionProcessRequest);

        // Only the request is handed over, so which action runs depends on the request contents,
        // not on the path that was called; the four endpoints differ only in the message they
        // return.
        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);
        return ResponseDto.create().data(agreementActionProcessId).message("The activation process for Agreements was successfully started.");
    }

    @PostMapping("/deactivate")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deactivateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/deactivate Request body: {}", agreementActionProcessRequest);
        attachCurrentUserInfo(agreementActionProcessRequest);

        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);
        return ResponseDto.create().data(agreementActionProcessId).message("The deactivation process for Agreements was successfully started.");
    }

    @PostMapping("/update")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto updateAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/update Request body: {}", agreementActionProcessRequest);
        attachCurrentUserInfo(agreementActionProcessRequest);

        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);
        return ResponseDto.create().data(agreementActionProcessId).message("The update process for Agreements was successfully started.");
    }

    @DeleteMapping("/delete")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto deleteAgreement(@RequestBody AgreementActionProcessRequest agreementActionProcessRequest) {
        log.debug("POST /api/agreements/delete Request body: {}", agreementActionProcessRequest);
        attachCurrentUserInfo(agreementActionProcessRequest);

        // Although mapped to DELETE, the body is read with @RequestBody like the POST endpoints,
        // so a delete call has to carry the same JSON request body.
        String agreementActionProcessId = agreementActionManagementProcessApi.runAgreementActionProcess(agreementActionProcessRequest);
        return ResponseDto.create().data(agreementActionProcessId).message("The delete process for Agreements was successfully started.");
    }

    /**
     * Copies three fields of the current user onto the request, looking the user up once per call
     * so all three come from the same user object.
     */
    private void attachCurrentUserInfo(AgreementActionProcessRequest agreementActionProcessRequest) {
        var currentUser = userSearchService.retrieveCurrentUser();
        agreementActionProcessRequest.setCurrentUserName(currentUser.getName());
        agreementActionProcessRequest.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        agreementActionProcessRequest.setOrganizationId(currentUser.getOrganizationId());
    }

}
