/*
 * Inserts alert metadata and deletes it by alert ids through a ProAlertMetadataMapper obtained
 * from the inherited getMapperWithCurrentContext. The delete either takes an explicit batchMode
 * flag or reads it from isBatchContext().
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ProAlertMetadataDao extends AbstractDao<ProAlertMetadataMapper> {

    public ProAlertMetadataDao(ProAlertMetadataMapper proAlertMetadataMapper, @Qualifier("batchProAlertMetadataMapper") ProAlertMetadataMapper batchProAlertMetadataMapper, SqlSessionFactory sqlSessionFactory) {
        super(proAlertMetadataMapper, batchProAlertMetadataMapper, sqlSessionFactory);
    }

    /**
     * Fills the flag from isBatchContext() and delegates to the overload below.
     */
    public int deleteByAlertIds(List<String> alertIds) {
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    /**
     * The mapper is fixed when the method reference is created, and the inherited helper then
     * applies it to the alert id list.
     */
    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    /**
     * The insert has no flag-taking overload and always goes through the no-argument
     * getMapperWithCurrentContext.
     */
    public int insert(ProAlertMetadata proAlertMetadata) {
        return getMapperWithCurrentContext().insert(proAlertMetadata);
    }
}
