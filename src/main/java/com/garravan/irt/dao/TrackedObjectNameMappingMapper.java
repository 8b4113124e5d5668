/*
 * MyBatis mapper for tracked object name mappings. Entries are inserted one at a time and deleted
 * by landscape item ids. One entry is looked up by five keys, and an agent's entries for one
 * object type and name are linked to a tracked object group.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Collection;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectNameMappingMapper {

    int insert(TrackedObjectNameMapping trackedObjectNameMapping);

    int deleteByLandscapeItemIds(Collection<String> landscapeItemIds);

    TrackedObjectNameMapping lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(String organizationId, String landscapeItemId, TrackedObjectType objectType, String objectName, String sourceLandscapeItemId);

    int linkMappingEntriesOnAgentToTrackedObjectGroup(String organizationId, String agentId, TrackedObjectType objectType, String objectName, String trackedObjectGroupId);
}
