/*
 * MyBatis mapper that inserts ObjectVersionChangedByGarravan records and lists them by
 * organization id, agent id, tracked object type, name and change type.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ObjectVersionChangedByGarravanMapper {

    List<ObjectVersionChangedByGarravan> findChanges(String organizationId, String agentId, TrackedObjectType objectType, String name, ObjectVersionChangedByGarravan.ChangeType changeType);

    int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan);
}
