/*
 * Searches tagging rules by criteria through the TaggingRuleMapper returned by the inherited
 * no-argument getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.TaggingRuleMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TaggingRuleDao extends AbstractDao<TaggingRuleMapper> {

    public TaggingRuleDao(TaggingRuleMapper taggingRuleMapper, @Qualifier("batchTaggingRuleMapper") TaggingRuleMapper batchTaggingRuleMapper, SqlSessionFactory sqlSessionFactory) {
        super(taggingRuleMapper, batchTaggingRuleMapper, sqlSessionFactory);
    }

    /**
     * No batchMode overload exists here, so the choice of mapper rests with the inherited context.
     */
    public List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria taggingRuleSearchCriteria) {
        return getMapperWithCurrentContext().searchByCriteria(taggingRuleSearchCriteria);
    }
}
