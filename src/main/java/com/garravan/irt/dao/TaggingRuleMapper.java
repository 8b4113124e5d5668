/*
 * MyBatis mapper with one read: the tagging rules matching a TaggingRuleSearchCriteria, as an
 * empty list when none match.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaggingRuleMapper {

    List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria taggingRuleSearchCriteria);
}
