/*
 * MyBatis mapper with one read: the naming convention rules for an agent id, or null.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NamingConventionRulesMapper {

    NamingConventionRules getByAgentId(String agentId);
}
