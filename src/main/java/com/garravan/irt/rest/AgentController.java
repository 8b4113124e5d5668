/*
 * Exposes a single POST endpoint that accepts an agent as JSON and saves it through
 * AgentManagementService for the caller's organization.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.agent.AgentManagementService;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Registers a connection to a system (an agent) for the caller's organization; the service checks
 * the licence for the number of agents.
 */
@Slf4j
@RestController
@RequestMapping("/api/agents")
@RequiredArgsConstructor
public class AgentController {

    private final AgentManagementService agentManagementService;

    private final UserSearchService userSearchService;

    /**
     * Only users with the IRTAdmin or IRTConfigurator role may call this method; Spring Security
     * rejects other users before it runs.
     */
    @PostMapping(produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator"})
    public ResponseDto createAgent(@RequestBody Agent agent) {
        log.debug("POST /api/agents");
        // The organization id and user name come from UserSearchService, not from the request
        // body. The response carries only a confirmation message.
        agentManagementService.save(agent, userSearchService.retrieveOrganizationId(), userSearchService.retrieveCurrentUserName());
        return ResponseDto.create().message("Agent has been saved");
    }
}
