/*
 * Manages external configuration store entries: delete by id list, insert, update and criteria
 * search, each requiring the caller's batchMode flag. The delete uses the inherited
 * string-collection helper. The other three hand their argument to the chosen mapper and return
 * its result unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;
import com.garravan.irt.dao.ExternalConfigurationStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ExternalConfigurationStoreEntryDao extends AbstractDao<ExternalConfigurationStoreEntryMapper> {

    public ExternalConfigurationStoreEntryDao(ExternalConfigurationStoreEntryMapper externalConfigurationStoreEntryMapper, @Qualifier("batchExternalConfigurationStoreEntryMapper") ExternalConfigurationStoreEntryMapper batchExternalConfigurationStoreEntryMapper, SqlSessionFactory sqlSessionFactory) {
        super(externalConfigurationStoreEntryMapper, batchExternalConfigurationStoreEntryMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The receiver of the method reference is evaluated here, so the helper always works
        // against the mapper selected for this call.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(externalConfigurationStoreEntry);
    }

    public int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(externalConfigurationStoreEntry);
    }

    /**
     * The criteria object is passed whole and the mapper's list is returned without
     * post-processing.
     */
    public List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(externalConfigurationStoreEntrySearchCriteria);
    }
}
