/*
 * Serves filtered, paged monitored message searches. It checks the filter's sort columns, reads
 * the matching page and the total count through MonitoredMessageDao in non-batch mode, and returns
 * both together in one response.
 */
package com.garravan.irt.monitoring.service;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dao.daowrapper.MonitoredMessageDao;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.response.GetMonitoredMessagesByFilterResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MonitoredMessageService {

    /**
     * Injected through the Lombok-generated constructor.
     */
    private final MonitoredMessageDao monitoredMessageDao;

    /**
     * A page of messages with the count of all matches; a filter without a page size returns
     * every match.
     */
    public GetMonitoredMessagesByFilterResponse getMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter) {
        log.debug("#getMonitoredMessagesByFilter: {}", monitoredMessageFilter);
        // Runs before any query, so a filter whose sort column fails the check never reaches the
        // database.
        monitoredMessageFilter.validateSortEntitiesColumnNames();
        // Both reads use the non-batch mapper.
        boolean batchMode = false;
        List<MonitoredMessage> monitoredMessages = monitoredMessageDao.searchByFilter(monitoredMessageFilter, batchMode);
        // A second query with the same filter. It counts every match, not just the returned page.
        int totalCount = monitoredMessageDao.getCountByFilter(monitoredMessageFilter, batchMode);
        return new GetMonitoredMessagesByFilterResponse(monitoredMessages, totalCount);
    }
}
