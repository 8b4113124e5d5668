/*
 * MyBatis mapper that deletes run step rows for a list of integration object ids.
 */
package com.garravan.irt.monitoring.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiMonitoredMessageRunStepMapper {

    int deleteByIntegrationObjectIds(List<String> integrationObjectIds);
}
