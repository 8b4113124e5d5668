/*
 * MyBatis mapper for Reprocess rows that offers only update and delete by id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.Reprocess;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReprocessMapper {

    int deleteById(String id);

    int update(Reprocess reprocess);
}
