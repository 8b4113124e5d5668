/*
 * Exposes insert, update and interval queries of MplStatisticsMapper. The default and batch
 * proxies go to AbstractDao, and each call runs on the one getMapperWithCurrentContext picks for
 * batchMode.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsDao extends AbstractDao<MplStatisticsMapper> {

    public MplStatisticsDao(MplStatisticsMapper mplStatisticsMapper, @Qualifier("batchMplStatisticsMapper") MplStatisticsMapper batchMplStatisticsMapper, SqlSessionFactory sqlSessionFactory) {
        super(mplStatisticsMapper, batchMplStatisticsMapper, sqlSessionFactory);
    }

    public int insert(MplStatistics mplStatistics, boolean batchMode) {
        // The count is returned as the selected mapper reports it.
        return getMapperWithCurrentContext(batchMode).insert(mplStatistics);
    }

    public int update(MplStatistics mplStatistics, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(mplStatistics);
    }

    public List<MplStatistics> retrieveMplStatisticsForMultipleDateRangesAndIflows(Set<MplInterval> intervals, List<String> iflowIds, TimeUnit timeUnit, String agentId, String runtime, boolean batchMode) {
        // The arguments are forwarded unchanged; batchMode only picks which mapper runs the query.
        return getMapperWithCurrentContext(batchMode).retrieveMplStatisticsForMultipleDateRangesAndIflows(intervals, iflowIds, timeUnit, agentId, runtime);
    }
}
