/*
 * Provides REST endpoints to create a landscape, create a composite landscape and update a
 * composite landscape. Each endpoint is restricted to the same two roles. Every handler logs the
 * body, then overwrites the request's organization id and requester with values from the user
 * search service. It then passes the request to the landscape service or the composite landscape
 * service and wraps the result in a response with a fixed message. Because these two fields are
 * always overwritten, any values a client sends for them are replaced before a service sees the
 * request.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.devops.landscape.CompositeLandscapeService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Creates and updates landscapes: the chains of systems that tickets and transports move objects along.
 */
@Slf4j
@RestController
@RequestMapping("/api/landscapes")
@RequiredArgsConstructor
public class LandscapeController {

    /**
     * Handles plain landscapes; the two composite endpoints go to the service on the next line
     * instead.
     */
    private final LandscapeService landscapeService;
    private final CompositeLandscapeService compositeLandscapeService;
    /**
     * Supplies the organization id and the current user's email, which every handler stamps onto
     * its request.
     */
    private final UserSearchService userSearchService;

    /**
     * PI/PO landscapes; Cloud Integration and API Management ones are composite landscapes.
     */
    @PostMapping(produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    public ResponseDto createLandscape(@RequestBody CreateLandscapeRequest request) {
        log.debug("POST /api/landscapes. Request body: {}", request);
        // The organization comes from the user search service, not from the body, so a client
        // cannot create a landscape in another organization by naming it.
        request.setOrganizationId(userSearchService.retrieveOrganizationId());
        request.setRequestedBy(userSearchService.retrieveCurrentUserEmail());
        // The service's return value becomes the response data unchanged.
        return ResponseDto.create().data(landscapeService.createLandscape(request)).message("Landscape was created");
    }

    /**
     * Follows the same flow as createLandscape but on the /composite sub-path, and delegates to
     * the composite landscape service.
     */
    @PostMapping(value = "/composite", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    public ResponseDto createCompositeLandscape(@RequestBody CreateCompositeLandscapeRequest request) {
        log.debug("POST /api/landscapes/composite. Request body: {}", request);
        request.setOrganizationId(userSearchService.retrieveOrganizationId());
        request.setRequestedBy(userSearchService.retrieveCurrentUserEmail());
        return ResponseDto.create()
            .data(compositeLandscapeService.createCompositeLandscape(request))
            .message("Composite landscape was created");
    }

    /**
     * Uses the same path as composite creation; only the HTTP method PUT selects the update.
     */
    @PutMapping(value = "/composite", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    public ResponseDto updateCompositeLandscape(@RequestBody UpdateCompositeLandscapeRequest request) {
        log.debug("PUT /api/landscapes/composite. Request body: {}", request);
        request.setOrganizationId(userSearchService.retrieveOrganizationId());
        // Requester is reset on update as well, so the service sees the updating user rather than
        // the creator.
        request.setRequestedBy(userSearchService.retrieveCurrentUserEmail());
        return ResponseDto.create()
            .data(compositeLandscapeService.updateCompositeLandscape(request))
            .message("Composite landscape was updated");
    }
}
