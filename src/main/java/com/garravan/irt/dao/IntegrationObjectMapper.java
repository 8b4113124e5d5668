/*
 * MyBatis mapper for integration objects, offering insert, update, separate saves for test and
 * recording configuration, bulk deletes, and selects by id, agent, tracked object group, criteria
 * or filter. selectByFilter and getCountByFilter take the same filter object, so a page and its
 * total can be read with matching conditions. Per-agent hash lists, split into deleted and not
 * deleted, sit beside two flag setters that take an agent id, a hash list and a sync date.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.projection.Counter;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface IntegrationObjectMapper {

    int deleteByIds(List<String> ids);

    int deleteLinkToTestCaseByTestObjectIds(List<String> testObjectIds);

    int insert(IntegrationObject integrationObject);

    int update(IntegrationObject integrationObject);

    int saveTestConfiguration(IntegrationObject integrationObject);

    int saveRecordingConfiguration(IntegrationObject integrationObject);

    List<IntegrationObject> searchByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    List<Counter> selectAgentTestCasesCountOfIntegrationObjects(List<String> integrationObjectIds);

    List<String> selectDeletedIntegrationObjectHashesByAgentId(String agentId);

    List<String> selectIntegrationObjectHashesByAgentId(String agentId);

    List<IntegrationObject> selectHcpObjectsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds);

    IntegrationObject selectIntegrationObjectById(String id);

    List<IntegrationObject> selectProObjectsByCriteria(IntegrationObjectSearchCriteria integrationObjectSearchCriteria);

    /**
     * Each of the two flag setters takes one agent id, a hash list and one date, and its int
     * result is the affected row count.
     */
    int setDeletedFlagFalseAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashes, Date lastSyncDate);

    int setDeletedFlagTrueAndUpdateLastSyncDateByAgentIdAndByHashes(String agentId, List<String> hashes, Date lastSyncDate);

    List<IntegrationObject> selectByFilter(IntegrationObjectFilter integrationObjectFilter);

    /**
     * Returns a primitive long, unlike the boxed counts of other mappers.
     */
    long getCountByFilter(IntegrationObjectFilter integrationObjectFilter);
}
