/*
 * Deletes, inserts, updates and loads CPI integration object data, always with an explicit
 * batchMode flag. Both id-list operations go through inherited helpers, one returning an int count
 * and the other a list. Single-object writes go straight to the chosen mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiIntegrationObjectDataDao extends AbstractDao<CpiIntegrationObjectDataMapper> {

    public CpiIntegrationObjectDataDao(CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper, @Qualifier("batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchCpiIntegrationObjectDataMapper, SqlSessionFactory sqlSessionFactory) {
        super(cpiIntegrationObjectDataMapper, batchCpiIntegrationObjectDataMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(cpiIntegrationObjectData);
    }

    public int update(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(cpiIntegrationObjectData);
    }

    public List<CpiIntegrationObjectData> selectByIds(List<String> ids, boolean batchMode) {
        // The mapper chosen by batchMode is bound into the reference before the list helper runs,
        // and the helper's list is returned.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::selectByIds);
    }
}
