/*
 * MyBatis mapper that reads monitored messages for a filter, both the matching rows and their
 * total count.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MonitoredMessageMapper {

    /**
     * Count of every row the filter matches, independent of paging.
     */
    int getCountByFilter(MonitoredMessageFilter monitoredMessageFilter);

    List<MonitoredMessage> searchByFilter(MonitoredMessageFilter monitoredMessageFilter);
}
