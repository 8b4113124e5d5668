/*
 * Attaches agents to landscape items of one organization. It fetches every needed agent with a
 * single AgentDao search and matches each one back to its items by agent id.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeModelInitializationService {

    private final AgentDao agentDao;

    /**
     * Attaches its agent to every landscape item, with one query for all of them.
     */
    public void initAgentForLandscapeItems(List<LandscapeItem> landscapeItems, String organizationId) {
        if (CollectionUtils.isEmpty(landscapeItems)) {
            return;
        }
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        // Calling distinct() keeps the query to one entry per agent, so three items on two agents
        // ask for two ids.
        agentSearchCriteria.setAgentIds(landscapeItems.stream().map(LandscapeItem::getAgentId).distinct().toList());
        Map<String, Agent> agentIdToAgent = agentDao.searchByCriteria(agentSearchCriteria)
            .stream()
            .collect(Collectors.toMap(Agent::getId, Function.identity()));
        // An item whose agent was not returned gets null, which replaces any agent it held before.
        landscapeItems.forEach(landscapeItem -> landscapeItem.setAgent(agentIdToAgent.get(landscapeItem.getAgentId())));
    }
}
