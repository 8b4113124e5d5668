/*
 * Inserts metric alert metadata and deletes it by alert ids through a MetricAlertMetadataMapper
 * obtained from the inherited getMapperWithCurrentContext. The delete either takes an explicit
 * batchMode flag or fills it from isBatchContext().
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MetricAlertMetadataDao extends AbstractDao<MetricAlertMetadataMapper> {

    public MetricAlertMetadataDao(MetricAlertMetadataMapper metricAlertMetadataMapper, @Qualifier("batchMetricAlertMetadataMapper") MetricAlertMetadataMapper batchMetricAlertMetadataMapper, SqlSessionFactory sqlSessionFactory) {
        super(metricAlertMetadataMapper, batchMetricAlertMetadataMapper, sqlSessionFactory);
    }

    /**
     * A convenience overload that takes the flag from isBatchContext() and delegates.
     */
    public int deleteByAlertIds(List<String> alertIds) {
        return deleteByAlertIds(alertIds, isBatchContext());
    }

    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    /**
     * Unlike deleteByAlertIds, this takes no flag and uses the no-argument
     * getMapperWithCurrentContext, so the mapper choice rests entirely with the inherited context.
     */
    public int insert(MetricAlertMetadata metricAlertMetadata) {
        return getMapperWithCurrentContext().insert(metricAlertMetadata);
    }
}
