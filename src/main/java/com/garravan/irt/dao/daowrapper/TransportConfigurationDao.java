/*
 * Reads, inserts and updates transport configurations through a TransportConfigurationMapper that
 * the base AbstractDao picks from the batchMode flag each method takes. The only query fetches the
 * latest configurations for one landscape across several tracked object groups, and what counts as
 * latest is decided in the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportConfigurationDao extends AbstractDao<TransportConfigurationMapper> {

    public TransportConfigurationDao(TransportConfigurationMapper transportConfigurationMapper, @Qualifier("batchTransportConfigurationMapper") TransportConfigurationMapper batchTransportConfigurationMapper, SqlSessionFactory sqlSessionFactory) {
        super(transportConfigurationMapper, batchTransportConfigurationMapper, sqlSessionFactory);
    }

    public List<TransportConfiguration> getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(String landscapeId, List<String> trackedObjectGroupIds, boolean batchMode) {
        // The group id list is passed straight to the mapper rather than through the base class
        // list helpers.
        return getMapperWithCurrentContext(batchMode).getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(landscapeId, trackedObjectGroupIds);
    }

    public int update(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transportConfiguration);
    }

    public int insert(TransportConfiguration transportConfiguration, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(transportConfiguration);
    }
}
