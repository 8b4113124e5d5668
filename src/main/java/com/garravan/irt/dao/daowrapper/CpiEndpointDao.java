/*
 * Looks up, deletes and inserts CPI endpoints. Endpoints are found either by agent, direction and
 * a list of type/value pairs, or by tracked object group ids. The group-id lookup and delete go
 * through the inherited string-collection helpers, for a list result and an int result
 * respectively. The remaining calls reach the mapper chosen by batchMode directly.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiEndpointDao extends AbstractDao<CpiEndpointMapper> {

    public CpiEndpointDao(CpiEndpointMapper cpiEndpointMapper, @Qualifier("batchCpiEndpointMapper") CpiEndpointMapper batchCpiEndpointMapper, SqlSessionFactory sqlSessionFactory) {
        super(cpiEndpointMapper, batchCpiEndpointMapper, sqlSessionFactory);
    }

    /**
     * The type/value list is not a list of strings, so it goes to the mapper in one call instead
     * of through the collection helpers.
     */
    public List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typeAndValueList, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiEndpoints(agentId, direction, typeAndValueList);
    }

    public List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        // The mapper is picked when the method reference is created; the list helper then applies
        // it to the group ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::selectCpiEndpointsByTrackedObjectGroupIds);
    }

    public int deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }

    public int insert(CpiEndpoint cpiEndpoint, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(cpiEndpoint);
    }
}
