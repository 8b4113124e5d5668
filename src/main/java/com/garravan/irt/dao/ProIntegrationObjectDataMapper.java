/*
 * MyBatis mapper for ProIntegrationObjectData rows: insert and update one object, and select or
 * delete many at once by a list of ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ProIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProIntegrationObjectDataMapper {

    int deleteByIds(List<String> ids);

    List<ProIntegrationObjectData> selectByIds(List<String> ids);

    int insert(ProIntegrationObjectData proIntegrationObjectData);

    int update(ProIntegrationObjectData proIntegrationObjectData);
}
