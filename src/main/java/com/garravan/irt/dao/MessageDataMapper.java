/*
 * MyBatis mapper that deletes message data by ids and inserts or updates one entry.
 */
package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageDataMapper {

    int deleteByIds(List<String> ids);

    int insertOrUpdate(String id, String organizationId, String data);
}
