/*
 * Spring DAO wrapper around the run step mapper. It holds a plain mapper and a batch mapper and
 * passes both to AbstractDao, which hands back one of them for each call.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageRunStepMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiMonitoredMessageRunStepDao extends AbstractDao<CpiMonitoredMessageRunStepMapper> {

    /**
     * The second mapper is the bean qualified as the batch variant. Both mappers and the session
     * factory go unchanged to the superclass.
     */
    public CpiMonitoredMessageRunStepDao(CpiMonitoredMessageRunStepMapper cpiMonitoredMessageRunStepMapper, @Qualifier("batchCpiMonitoredMessageRunStepMapper") CpiMonitoredMessageRunStepMapper batchCpiMonitoredMessageRunStepMapper, SqlSessionFactory sqlSessionFactory) {
        super(cpiMonitoredMessageRunStepMapper, batchCpiMonitoredMessageRunStepMapper, sqlSessionFactory);
    }

    public int deleteByIntegrationObjectIds(List<String> integrationObjectIds, boolean batchMode) {
        // The batchMode flag chooses the mapper through getMapperWithCurrentContext. Its delete
        // method and the ids then go to the superclass helper, whose int result is returned as it
        // is.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(integrationObjectIds, getMapperWithCurrentContext(batchMode)::deleteByIntegrationObjectIds);
    }
}
