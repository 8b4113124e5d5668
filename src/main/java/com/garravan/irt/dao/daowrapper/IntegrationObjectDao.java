/*
 * Gives access to integration objects: writes, configuration saves, criteria and filter queries,
 * per-agent hash bookkeeping, and counts. Operations on id lists go through inherited
 * string-collection helpers, while the hash lists in the two deleted-flag updates go to the mapper
 * whole, in one call. The hash readers for an agent pair with the two flag setters, which take the
 * same agent id and a hash list plus a sync date. Methods without batchMode use the no-argument
 * mapper lookup.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.IntegrationObjectMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class IntegrationObjectDao extends AbstractDao<IntegrationObjectMapper> {

    public IntegrationObjectDao(IntegrationObjectMapper integrationObjectMapper, @Qualifier("batchIntegrationObjectMapper") IntegrationObjectMapper batchIntegrationObjectMapper, SqlSessionFactory sqlSessionFactory) {
        super(integrationObjectMapper, batchIntegrationObjectMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        // The mapper is bound into the reference before the int helper receives the ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * Removes test case links keyed by test object ids, not integration object ids, and returns
     * the helper's int result.
     */
    public int deleteLinkToTestCaseByTestObjectIds(List<String> testObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testObjectIds, getMapperWithCurrentContext(batchMode)::deleteLinkToTestCaseByTestObjectIds);
    }

    public int insert(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(integrationObject);
    }

    public int update(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(integrationObject);
    }

    /**
     * Writes the object's test configuration under its testConfigurationId, replacing the stored one.
     */
    public int saveTestConfiguration(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).saveTestConfiguration(integrationObject);
    }

    /**
     * Hands the whole object to the mapper's saveRecordingConfiguration and returns its int
     * result.
     */
    public int saveRecordingConfiguration(IntegrationObject integrationObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).saveRecordingConfiguration(integrationObject);
    }

    public List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(integrationObjectSearchCriteria);
    }

    /**
     * Returns one Counter projection row per result the mapper yields. The no-argument lookup
     * leaves the mode to the base.
     */
    public List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> integrationObjectIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(integrationObjectIds, getMapperWithCurrentContext()::selectAgentTestCasesCountOfIntegrationObjects);
    }

    /**
     * Returns only the hash strings of the agent's objects that the mapper reports as deleted.
     */
    public List<String> selectDeletedIntegrationObjectHashesByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectDeletedIntegrationObjectHashesByAgentId(agentId);
    }

    /**
     * Returns the hash strings the mapper yields for the agent's integration objects, in the same
     * form the flag setters accept.
     */
    public List<String> selectIntegrationObjectHashesByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectIntegrationObjectHashesByAgentId(agentId);
    }

    /**
     * The id list goes through the list helper, with the mapper taken from the no-argument lookup.
     */
    public List<IntegrationObject> selectHcpObjectsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectGroupIds, getMapperWithCurrentContext()::selectHcpObjectsByTrackedObjectGroupIds);
    }

    public IntegrationObject selectIntegrationObjectById(String id) {
        return getMapperWithCurrentContext().selectIntegrationObjectById(id);
    }

    public List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectProObjectsByCriteria(integrationObjectSearchCriteria);
    }

    /**
     * Passes the agent id, the whole hash list and lastSyncDate to the mapper in one call. The
     * returned int is the mapper's result for clearing the deleted flag.
     */
    public int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashes, Date lastSyncDate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(agentId, hashes, lastSyncDate);
    }

    /**
     * Mirror of the previous method for setting the flag to true. The same agent id, hash list and
     * date shape are used, so a caller can split one hash list between the two setters.
     */
    public int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashes, Date lastSyncDate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(agentId, hashes, lastSyncDate);
    }

    /**
     * Takes the same filter object as getCountByFilter, so a caller can pair the returned list
     * with its total.
     */
    public List<IntegrationObject> selectByFilter(IntegrationObjectFilter integrationObjectFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(integrationObjectFilter);
    }

    /**
     * Returns the count as a primitive long taken from the mapper for the given filter.
     */
    public long getCountByFilter(IntegrationObjectFilter integrationObjectFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountByFilter(integrationObjectFilter);
    }
}
