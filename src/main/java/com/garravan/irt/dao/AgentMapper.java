/*
 * MyBatis mapper for Agent rows, covering lookups by id, system id and organization, criteria
 * search, a licensed-agent count, and writes; MyBatis supplies the implementation, and insert and
 * update return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentMapper {

    Agent getById(String id);

    Agent getByIdAndOrganizationId(String id, String organizationId);

    Agent getBySystemIdAndOrganizationId(String systemId, String organizationId);

    int getCountOfLicensedAgentsByOrganizationId(String organizationId);

    List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria);

    int insert(Agent agent);

    int update(Agent agent);

    /**
     * Takes a list of platforms, so a single call can match agents of several platforms.
     */
    List<Agent> selectByOrganizationIdAndPlatforms(String organizationId, List<Platform> platforms);
}
