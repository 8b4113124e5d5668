/*
 * MyBatis mapper that inserts and updates statistics rows and reads them for a set of intervals
 * and iFlows.
 */
package com.garravan.irt.cpimessagestatistics.dao;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MplStatisticsMapper {

    int insert(MplStatistics mplStatistics);

    int update(MplStatistics mplStatistics);

    /**
     * Reads the stored statistics of one agent, runtime and time unit for the listed iFlows that
     * fall within any of the given intervals.
     */
    List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(Set<MplInterval> intervals, List<String> iflowIds, TimeUnit timeUnit, String agentId, String runtime);
}
