/*
 * Lists edge integration cell runtime locations under /api/agents, either for an agent id given in
 * the path or for an Agent object posted in the body. Both endpoints add the caller's organization
 * id from UserSearchService, pass false as the final flag to EdgeIntegrationCellService, and wrap
 * the result in a ResponseDto.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/api/agents")
@RequiredArgsConstructor
public class EdgeIntegrationCellController {

    private final UserSearchService userSearchService;

    private final EdgeIntegrationCellService edgeIntegrationCellService;

    /**
     * Looks up runtime locations for the agent named in the path, within the caller's
     * organization.
     */
    @GetMapping(
        value = "/{agentId}/edge-integration-cell-runtimes",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getEdgeIntegrationCellRuntimeLocations(@PathVariable String agentId) {
        log.debug("GET /api/agents/{agentId}/{}/edge-integration-cell-runtimes", agentId);
        return ResponseDto.create()
            .data(edgeIntegrationCellService.getEdgeIntegrationCellRuntimeLocations(agentId, userSearchService.retrieveOrganizationId(), false));
    }

    /**
     * Uses the Agent exactly as posted, rather than loading one by id, and searches its runtime
     * locations in the caller's organization.
     */
    @PostMapping(
        value = "/edge-integration-cell-runtimes/search",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(@RequestBody Agent agent) {
        log.debug("POST /api/agents/edge-integration-cell-runtimes  Request body: {}", agent);
        return ResponseDto.create().data(
            edgeIntegrationCellService.searchEdgeIntegrationCellRuntimeLocationsWithPredefinedAgent(agent, userSearchService.retrieveOrganizationId(), false)
        );
    }

}
