/*
 * MyBatis mapper for CPI integration object data, offering insert, update, and bulk select and
 * delete by id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiIntegrationObjectDataMapper {

    int deleteByIds(List<String> ids);

    int insert(CpiIntegrationObjectData cpiIntegrationObjectData);

    int update(CpiIntegrationObjectData cpiIntegrationObjectData);

    List<CpiIntegrationObjectData> selectByIds(List<String> ids);
}
