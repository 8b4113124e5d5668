/*
 * Records change entries for tracked objects and queries them through a mapper. The query filters
 * by organization, agent, object type, name and change type together. The single-argument insert
 * fills batchMode from isBatchContext(), while the other overload lets the caller choose it. Both
 * paths end in getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ObjectVersionChangedByGarravanDao extends AbstractDao<ObjectVersionChangedByGarravanMapper> {

    public ObjectVersionChangedByGarravanDao(ObjectVersionChangedByGarravanMapper objectVersionChangedByGarravanMapper, @Qualifier("batchObjectVersionChangedByGarravanMapper") ObjectVersionChangedByGarravanMapper batchObjectVersionChangedByGarravanMapper, SqlSessionFactory sqlSessionFactory) {
        super(objectVersionChangedByGarravanMapper, batchObjectVersionChangedByGarravanMapper, sqlSessionFactory);
    }

    /**
     * All five filter values go to the mapper in one call; how a null among them is treated is up
     * to its query.
     */
    public List<ObjectVersionChangedByGarravan> findChanges(String organizationId, String agentId, TrackedObjectType objectType, String name, ObjectVersionChangedByGarravan.ChangeType changeType, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).findChanges(organizationId, agentId, objectType, name, changeType);
    }

    /**
     * Delegates to the overload below with the flag taken from isBatchContext().
     */
    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        return insert(objectVersionChangedByGarravan, isBatchContext());
    }

    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(objectVersionChangedByGarravan);
    }
}
