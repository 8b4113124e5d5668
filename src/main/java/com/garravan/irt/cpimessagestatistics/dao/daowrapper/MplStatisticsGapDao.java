/*
 * Gives gap records a single insert operation. It runs on the default or batch mapper that
 * AbstractDao picks for the batchMode argument.
 */
package com.garravan.irt.cpimessagestatistics.dao.daowrapper;

import com.garravan.irt.common.model.cpimessagestatistics.MplStatisticsGap;
import com.garravan.irt.cpimessagestatistics.dao.MplStatisticsGapMapper;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MplStatisticsGapDao extends AbstractDao<MplStatisticsGapMapper> {

    /**
     * Default proxy first, then the batch proxy by qualifier, in the order super expects.
     */
    public MplStatisticsGapDao(MplStatisticsGapMapper mplStatisticsGapMapper, @Qualifier("batchMplStatisticsGapMapper") MplStatisticsGapMapper batchMplStatisticsGapMapper, SqlSessionFactory sqlSessionFactory) {
        super(mplStatisticsGapMapper, batchMplStatisticsGapMapper, sqlSessionFactory);
    }

    public int insert(MplStatisticsGap mplStatisticsGap, boolean batchMode) {
        // The returned count comes from whichever mapper batchMode selected.
        return getMapperWithCurrentContext(batchMode).insert(mplStatisticsGap);
    }
}
