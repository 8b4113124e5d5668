/*
 * Searches rules by criteria through a RuleMapper that the inherited getMapperWithCurrentContext
 * returns for the batchMode flag.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RuleDao extends AbstractDao<RuleMapper> {

    public RuleDao(RuleMapper ruleMapper, @Qualifier("batchRuleMapper") RuleMapper batchRuleMapper, SqlSessionFactory sqlSessionFactory) {
        super(ruleMapper, batchRuleMapper, sqlSessionFactory);
    }

    /**
     * The only query exposed here; it calls searchByCriteriaWithoutTestXml rather than a plain
     * searchByCriteria, and returns the mapper's list unchanged.
     */
    public List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteriaWithoutTestXml(ruleSearchCriteria);
    }
}
