/*
 * Reads and writes migration items. Most calls use the no-argument getMapperWithCurrentContext(),
 * which leaves the choice of mode to the base. Only deleteByIntegrationObjectIds takes a batchMode
 * flag, and it passes its id list straight to the mapper rather than through the collection
 * helpers other wrappers use.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.dao.B2BMigrationItemMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class B2BMigrationItemDao extends AbstractDao<B2BMigrationItemMapper> {

    public B2BMigrationItemDao(B2BMigrationItemMapper b2BMigrationItemMapper, @Qualifier("batchB2BMigrationItemMapper") B2BMigrationItemMapper batchB2BMigrationItemMapper, SqlSessionFactory sqlSessionFactory) {
        super(b2BMigrationItemMapper, batchB2BMigrationItemMapper, sqlSessionFactory);
    }

    public int insert(B2BMigrationItem b2BMigrationItem) {
        return getMapperWithCurrentContext().insert(b2BMigrationItem);
    }

    public int update(B2BMigrationItem b2BMigrationItem) {
        return getMapperWithCurrentContext().update(b2BMigrationItem);
    }

    public B2BMigrationItem selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    /**
     * Same lookup as selectById, with the organization id passed to the mapper as a second
     * argument.
     */
    public B2BMigrationItem selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns every item the mapper finds for the pair of operation mapping group id and CPI agent
     * id, as a list.
     */
    public List<B2BMigrationItem> selectByOperationMappingGroupIdAndCpiAgentId(String operationMappingGroupId, String cpiAgentId) {
        return getMapperWithCurrentContext().selectByOperationMappingGroupIdAndCpiAgentId(operationMappingGroupId, cpiAgentId);
    }

    public List<B2BMigrationItem> selectByOrganizationId(String organizationId) {
        return getMapperWithCurrentContext().selectByOrganizationId(organizationId);
    }

    /**
     * The organization id travels with the id list, so the mapper receives both. The whole list
     * goes to the mapper in a single call.
     */
    public int deleteByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIntegrationObjectIds(integrationObjectIds, organizationId);
    }
}
