/*
 * MyBatis mapper that lists the external integrations selected by a rule id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalIntegrationMapper {

    List<ExternalIntegration> selectByRuleId(String ruleId);
}
