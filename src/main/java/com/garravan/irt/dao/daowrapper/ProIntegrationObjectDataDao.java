/*
 * Reads, writes and deletes integration object data records through a
 * ProIntegrationObjectDataMapper. Each method gets its mapper from the inherited
 * getMapperWithCurrentContext using batchMode. The two id-list operations run through the
 * inherited helpers: one returns an int, the other a list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ProIntegrationObjectDataDao extends AbstractDao<ProIntegrationObjectDataMapper> {

    public ProIntegrationObjectDataDao(ProIntegrationObjectDataMapper proIntegrationObjectDataMapper, @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchProIntegrationObjectDataMapper, SqlSessionFactory sqlSessionFactory) {
        super(proIntegrationObjectDataMapper, batchProIntegrationObjectDataMapper, sqlSessionFactory);
    }

    /**
     * The mapper is bound into deleteByIds when the method reference is created, before the
     * int-returning helper receives the id list.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * Uses the list-returning variant of the inherited helper, so the id list and the bound
     * selectByIds yield records rather than a count.
     */
    public List<ProIntegrationObjectData> selectByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext(batchMode)::selectByIds);
    }

    /**
     * The single-record insert and update below call the mapper directly, without a helper.
     */
    public int insert(ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(proIntegrationObjectData);
    }

    public int update(ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(proIntegrationObjectData);
    }
}
