/*
 * Gives service code typed access to agent records. The constructor hands the inherited base a
 * regular mapper, the mapper qualified "batchAgentMapper" and the session factory. Each query asks
 * getMapperWithCurrentContext(batchMode) for one of the two mappers and passes its arguments
 * through unchanged. Overloads without a flag read the mode from isBatchContext(), so they follow
 * the caller's current context, while the flagged overloads let the caller choose the mode
 * explicitly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentDao extends AbstractDao<AgentMapper> {

    /**
     * The qualifier binds the bean named batchAgentMapper to the second parameter. The base
     * receives both mappers by position, so swapping the two arguments would exchange the regular
     * and batch paths.
     */
    public AgentDao(AgentMapper agentMapper, @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper, SqlSessionFactory sqlSessionFactory) {
        super(agentMapper, batchAgentMapper, sqlSessionFactory);
    }

    /**
     * Same lookup as the flagged overload, with the mode read from isBatchContext() at the moment
     * of the call.
     */
    public Agent getById(String id) {
        return getById(id, isBatchContext());
    }

    public Agent getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Lookup by system id within an organization; there is no context-reading overload, so every
     * caller must pass the mode.
     */
    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    /**
     * The licensed-agent count for one organization comes straight from the mapper as an int, and
     * only the flagged form exists.
     */
    public int getCountOfLicensedAgentsByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfLicensedAgentsByOrganizationId(organizationId);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria) {
        return searchByCriteria(agentSearchCriteria, isBatchContext());
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(agentSearchCriteria);
    }

    /**
     * Returns the mapper's int result unchanged; callers must always pass the mode.
     */
    public int update(Agent agent, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(agent);
    }

    public List<Agent> selectByOrganizationIdAndPlatforms(String organizationId, List<Platform> platforms, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByOrganizationIdAndPlatforms(organizationId, platforms);
    }
}
