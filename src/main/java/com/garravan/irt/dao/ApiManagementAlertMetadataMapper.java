/*
 * MyBatis mapper for API-management alert metadata keyed by alert id, offering insert, a single
 * lookup, and bulk delete by alert ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ApiManagementAlertMetadataMapper {

    int deleteByAlertIds(List<String> alertIds);

    int insert(ApiManagementAlertMetadata apiManagementAlertMetadata);

    ApiManagementAlertMetadata getByAlertId(String alertId);
}
