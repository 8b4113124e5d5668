/*
 * MyBatis mapper that can only insert statistics gap records.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsGapMapper {

    int insert(MplStatisticsGap mplStatisticsGap);
}
