/*
 * MyBatis mapper for named properties. They are read by organization id or agent id plus a name,
 * fetched or deleted in bulk by organization id and a name list, and written one at a time.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Property;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PropertyMapper {

    Property getByOrganizationIdAndName(String organizationId, String name);

    Property getByAgentIdAndName(String agentId, String name);

    List<Property> getByOrganizationIdAndNames(String organizationId, List<String> names);

    List<String> getNamesByOrganizationId(String organizationId);

    int insert(Property property);

    int update(Property property);

    int deleteByOrganizationIdAndName(String organizationId, String name);

    int deleteByOrganizationIdAndNames(String organizationId, List<String> names);
}
