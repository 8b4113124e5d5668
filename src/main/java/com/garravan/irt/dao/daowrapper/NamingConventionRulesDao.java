/*
 * Fetches the naming convention rules for an agent through a NamingConventionRulesMapper, whose
 * instance comes per call from the inherited getMapperWithCurrentContext using the batchMode flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class NamingConventionRulesDao extends AbstractDao<NamingConventionRulesMapper> {

    public NamingConventionRulesDao(NamingConventionRulesMapper namingConventionRulesMapper, @Qualifier("batchNamingConventionRulesMapper") NamingConventionRulesMapper batchNamingConventionRulesMapper, SqlSessionFactory sqlSessionFactory) {
        super(namingConventionRulesMapper, batchNamingConventionRulesMapper, sqlSessionFactory);
    }

    /**
     * Returns a single rules object per agent id rather than a list, exactly as the mapper yields
     * it.
     */
    public NamingConventionRules getByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByAgentId(agentId);
    }
}
