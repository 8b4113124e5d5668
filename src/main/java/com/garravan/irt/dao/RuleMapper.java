/*
 * MyBatis mapper whose one method, searchByCriteriaWithoutTestXml, lists the Rule rows matching a
 * RuleSearchCriteria.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RuleSearchCriteria;
import com.garravan.irt.common.model.supporttool.Rule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RuleMapper {

    List<Rule> searchByCriteriaWithoutTestXml(RuleSearchCriteria ruleSearchCriteria);
}
