/*
 * Stores and queries mapping entries for tracked object names, forwarding each call to a
 * TrackedObjectNameMappingMapper that the base AbstractDao selects from the batchMode flag.
 * Besides insert and delete by landscape item, it offers a lookup of a single entry and a bulk
 * update that links entries on an agent to a tracked object group.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TrackedObjectNameMappingMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Collection;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TrackedObjectNameMappingDao extends AbstractDao<TrackedObjectNameMappingMapper> {

    public TrackedObjectNameMappingDao(TrackedObjectNameMappingMapper trackedObjectNameMappingMapper, @Qualifier("batchTrackedObjectNameMappingMapper") TrackedObjectNameMappingMapper batchTrackedObjectNameMappingMapper, SqlSessionFactory sqlSessionFactory) {
        super(trackedObjectNameMappingMapper, batchTrackedObjectNameMappingMapper, sqlSessionFactory);
    }

    public int insert(TrackedObjectNameMapping trackedObjectNameMapping, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObjectNameMapping);
    }

    /**
     * Takes any Collection and passes it straight to the mapper, without the base class list
     * helpers that other DAOs here use for id lists.
     */
    public int deleteByLandscapeItemIds(Collection<String> landscapeItemIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByLandscapeItemIds(landscapeItemIds);
    }

    public TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId, String landscapeItemId, TrackedObjectType objectType, String objectName, String sourceLandscapeItemId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(organizationId, landscapeItemId, objectType, objectName, sourceLandscapeItemId);
    }

    /**
     * The organization, agent, object type, object name and target group id all go to the mapper
     * in one call. The int it returns is passed back unchanged.
     */
    public int linkMappingEntriesOnAgentToTrackedObjectGroup(String organizationId, String agentId, TrackedObjectType objectType, String objectName, String trackedObjectGroupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).linkMappingEntriesOnAgentToTrackedObjectGroup(organizationId, agentId, objectType, objectName, trackedObjectGroupId);
    }
}
