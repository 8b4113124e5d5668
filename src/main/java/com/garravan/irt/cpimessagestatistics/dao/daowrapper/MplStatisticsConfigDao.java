/*
 * Exposes MplStatisticsConfigMapper operations to the rest of the program. It hands the default
 * mapper, the batch mapper and the SqlSessionFactory to AbstractDao. Each method forwards its call
 * to the mapper that getMapperWithCurrentContext returns for the batchMode argument.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsConfig;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsConfigMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import java.time.LocalDateTime;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsConfigDao extends AbstractDao<MplStatisticsConfigMapper> {

    public MplStatisticsConfigDao(MplStatisticsConfigMapper mplStatisticsConfigMapper, @Qualifier("batchMplStatisticsConfigMapper") MplStatisticsConfigMapper batchMplStatisticsConfigMapper, SqlSessionFactory sqlSessionFactory) {
        super(mplStatisticsConfigMapper, batchMplStatisticsConfigMapper, sqlSessionFactory);
    }

    public MplStatisticsConfig retrieveMplStatsConfigByAgentId(String agentId, boolean batchMode) {
        // batchMode decides, through AbstractDao, which of the two mappers runs the statement.
        return getMapperWithCurrentContext(batchMode).retrieveMplStatsConfigByAgentId(agentId);
    }

    public int updateLastProcessingDateByAgentId(LocalDateTime lastProcessingDate, String agentId, boolean batchMode) {
        // The returned count comes from whichever mapper batchMode selected.
        return getMapperWithCurrentContext(batchMode).updateLastProcessingDateByAgentId(lastProcessingDate, agentId);
    }
}
