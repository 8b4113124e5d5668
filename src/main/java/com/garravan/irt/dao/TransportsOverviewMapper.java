/*
 * MyBatis mapper interface for the transports overview that declares no methods.
 */
package com.garravan.irt.dao;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportsOverviewMapper {
}
