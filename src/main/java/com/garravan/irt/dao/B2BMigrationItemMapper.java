/*
 * MyBatis mapper for B2B migration items, offering insert, update, lookups by id with or without
 * organization scope, lists by mapping group and CPI agent or by organization, and bulk delete by
 * integration object ids within one organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface B2BMigrationItemMapper {

    int insert(B2BMigrationItem b2BMigrationItem);

    int update(B2BMigrationItem b2BMigrationItem);

    B2BMigrationItem selectById(String id);

    B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId);

    List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId);

    List<B2BMigrationItem> selectByOrganizationId(String organizationId);

    int deleteByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId);
}
