/*
 * REST endpoints under /api/transport. A POST starts an import or a rollback of a transport into
 * one target landscape item, and returns the process request id. A GET returns that process's
 * state. Both endpoints take the caller's organization from UserSearchService and pass it on with
 * the ids.
 */
package com.garravan.irt.devops.transport.rest;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessStarter;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Imports a transport into one system of its landscape, or rolls it back there, and reports how
 * the process goes.
 */
@Slf4j
@RestController
@RequestMapping("/api/transport")
@RequiredArgsConstructor
public class TransportController {

    private final TransportProcessStarter transportProcessStarter;
    private final UserSearchService userSearchService;

    /**
     * Only the three listed roles may start a process, and rollback is false when the parameter is
     * absent. The two false arguments are fixed values, and the user's name and technical id are
     * passed along with the organization.
     */
    @PostMapping(value = "/{id}/import", produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto startTransportProcess(
        @PathVariable("id") String transportId,
        @RequestParam("targetLandscapeItemId") String targetLandscapeItemId,
        @RequestParam(value = "rollback", defaultValue = "false") boolean rollback
    ) {
        log.debug("POST /api/transport/{}/import to {}, rollback: {}", transportId, targetLandscapeItemId, rollback);
        AuthorizedUser currentUser = userSearchService.retrieveCurrentUser();
        String requestId = transportProcessStarter.startTransportProcess(transportId, targetLandscapeItemId, rollback, false, false,
            currentUser.getOrganizationId(), currentUser.getName(), currentUser.getTechnicalId());
        return ResponseDto.create().data(requestId);
    }

    /**
     * Unlike the POST, this endpoint carries no role annotation of its own.
     */
    @GetMapping(value = "/process/{requestId}", produces = APPLICATION_JSON_VALUE)
    public ResponseDto getTransportProcess(@PathVariable("requestId") String requestId) {
        return ResponseDto.create().data(transportProcessStarter.getTransportProcess(requestId, userSearchService.retrieveOrganizationId()));
    }
}
