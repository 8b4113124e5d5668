/*
 * Spring DAO wrapper for monitored messages. Each read passes the filter unchanged to the mapper
 * that getMapperWithCurrentContext returns for the given batch flag.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.MonitoredMessageMapper;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MonitoredMessageDao extends AbstractDao<MonitoredMessageMapper> {

    /**
     * The plain mapper and the batch mapper qualified as batchMonitoredMessageMapper are handed to
     * AbstractDao with the session factory.
     */
    public MonitoredMessageDao(MonitoredMessageMapper monitoredMessageMapper, @Qualifier("batchMonitoredMessageMapper") MonitoredMessageMapper batchMonitoredMessageMapper, SqlSessionFactory sqlSessionFactory) {
        super(monitoredMessageMapper, batchMonitoredMessageMapper, sqlSessionFactory);
    }

    /**
     * Returns the mapper's count as it is, with no paging applied.
     */
    public int getCountByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountByFilter(monitoredMessageFilter);
    }

    /**
     * Which page of rows comes back, and in what order, is up to the mapper's query for this
     * filter.
     */
    public List<MonitoredMessage> searchByFilter(MonitoredMessageFilter monitoredMessageFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByFilter(monitoredMessageFilter);
    }
}
