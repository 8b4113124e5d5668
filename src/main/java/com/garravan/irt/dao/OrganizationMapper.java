/*
 * MyBatis mapper with one read, the active organization ids as strings.
 */
package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrganizationMapper {

    List<String> getActiveOrganizationIds();
}
