package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class AgentSearchService {

    private final AgentDao agentDao;

    /**
     * A straight pass-through to the DAO, with no further filtering.
     */
    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * Also the first step of the synchronization filtering route, whose senders do not all set the
     * batchMode header; a missing header means no batch session.
     */
    public Agent getById(@Body String agentId, @Header("organizationId") String organizationId, @Header("batchMode") Boolean batchMode) {
        // Unboxing a null Boolean would throw, so a null header is compared instead of unboxed.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, Boolean.TRUE.equals(batchMode));
        if (agent == null) {
            // A missing agent always throws; none of the methods that build on getById return
            // null.
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        return agent;
    }

    public Agent getAgentByIdAndOrganizationId(String agentId, String organizationId) {
        // The same as getById, always outside a batch session.
        return getById(agentId, organizationId, false);
    }

    /**
     * The same check as getById; callers use it to reject agents of another organization.
     */
    public Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId) {
        return getById(agentId, organizationId, false);
    }

    /**
     * For answers that leave the server: secrets are replaced by a stub.
     */
    public Agent getByIdWithStubbedPassword(String agentId, String organizationId) {
        Agent agent = getById(agentId, organizationId, false);
        Agent.replacePasswordByStub(agent);
        return agent;
    }

    /**
     * All PRO agents of the organization are loaded and then filtered in memory.
     */
    public List<Agent> getDecentralAgentsForParentAgent(String parentAgentId, String organizationId, boolean batchMode) {
        return agentDao.selectByOrganizationIdAndPlatforms(organizationId, List.of(Platform.PRO), batchMode)
            .stream()
            .filter(agent -> agent.getDeserializedAdditionalData().isDecentralAdapterEngine())
            .filter(agent -> Objects.equals(parentAgentId, agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getParentAgentId()))
            .toList();
    }

    /**
     * The decentral adapter engine of the parent agent whose label is the adapter engine name, or
     * null when there is none.
     */
    public Agent getDecentralAgent(String adapterEngineName, String parentAgentId, String organizationId, boolean batchMode) {
        // If several agents share the label, the first in query order is returned.
        return getDecentralAgentsForParentAgent(parentAgentId, organizationId, batchMode)
            .stream()
            .filter(agent -> Objects.equals(adapterEngineName, agent.getDeserializedAdditionalData().getDecentralAdapterEngineSettings().getDecentralAdapterEngineLabel()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Agents of the given platforms that may be used as test systems: virtual agents are left
     * out.
     */
    public List<Agent> getLicensedTestSystems(List<Platform> platforms, String organizationId, boolean batchMode) {
        // Only the virtual flag is filtered here; the platforms list goes to the DAO unchanged.
        return agentDao.selectByOrganizationIdAndPlatforms(organizationId, platforms, batchMode)
            .stream()
            .filter(agent -> !agent.isVirtual())
            .toList();
    }
}
