/*
 * Deletes and inserts API management alert metadata through either the regular mapper or the batch
 * mapper. Deletion by alert ids goes through the inherited string-collection helper. Insert uses
 * the no-argument getMapperWithCurrentContext(), so callers cannot force a mode for it.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ApiManagementAlertMetadataDao extends AbstractDao<ApiManagementAlertMetadataMapper> {

    public ApiManagementAlertMetadataDao(ApiManagementAlertMetadataMapper apiManagementAlertMetadataMapper, @Qualifier("batchApiManagementAlertMetadataMapper") ApiManagementAlertMetadataMapper batchApiManagementAlertMetadataMapper, SqlSessionFactory sqlSessionFactory) {
        super(apiManagementAlertMetadataMapper, batchApiManagementAlertMetadataMapper, sqlSessionFactory);
    }

    public int deleteByAlertIds(List<String> alertIds) {
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    /**
     * The mapper is chosen before the helper runs, because a bound method reference evaluates its
     * receiver when the reference is created. The helper then receives the id list and that
     * mapper's deleteByAlertIds, and its int result is returned.
     */
    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    public int insert(ApiManagementAlertMetadata apiManagementAlertMetadata) {
        return getMapperWithCurrentContext().insert(apiManagementAlertMetadata);
    }
}
