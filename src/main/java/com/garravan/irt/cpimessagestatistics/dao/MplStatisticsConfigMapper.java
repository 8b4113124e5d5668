/*
 * MyBatis mapper that reads an agent's statistics config and sets its last processing date.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsConfigMapper {

    MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId);

    /**
     * The returned int is the update count the statement reports.
     */
    int updateLastProcessingDateByAgentId(LocalDateTime lastProcessingDate, String agentId);
}
