/*
 * Deletes, checks and inserts CPI alert metadata. Deletes by alert id pass through the inherited
 * string-collection helper. The existence check goes straight to the mapper chosen by batchMode,
 * while insert uses the no-argument mapper lookup, so its mode cannot be chosen by the caller.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiAlertMetadataDao extends AbstractDao<CpiAlertMetadataMapper> {

    public CpiAlertMetadataDao(CpiAlertMetadataMapper cpiAlertMetadataMapper, @Qualifier("batchCpiAlertMetadataMapper") CpiAlertMetadataMapper batchCpiAlertMetadataMapper, SqlSessionFactory sqlSessionFactory) {
        super(cpiAlertMetadataMapper, batchCpiAlertMetadataMapper, sqlSessionFactory);
    }

    public int deleteByAlertIds(List<String> alertIds) {
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    /**
     * The bound method reference fixes the mapper before the helper is called, and the helper's
     * int is returned.
     */
    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    /**
     * Consumer id, message id and alert time are passed together, and the mapper's boolean is
     * returned unchanged. This makes it usable before insert to see whether that combination is
     * already stored.
     */
    public boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(String consumerId, String messageId, Date alertTime, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(consumerId, messageId, alertTime);
    }

    public int insert(CpiAlertMetadata cpiAlertMetadata) {
        return getMapperWithCurrentContext().insert(cpiAlertMetadata);
    }
}
