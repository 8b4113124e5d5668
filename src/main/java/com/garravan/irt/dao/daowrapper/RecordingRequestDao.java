/*
 * Stores recording requests and queries them through a RecordingRequestMapper. Each method gets
 * its mapper from the inherited getMapperWithCurrentContext, either with the caller's batchMode or
 * with the flag filled from isBatchContext() by the shorter overloads. The id-list operations pass
 * a method reference bound to that mapper through the inherited int or list helpers.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RecordingRequestDao extends AbstractDao<RecordingRequestMapper> {

    public RecordingRequestDao(RecordingRequestMapper recordingRequestMapper, @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchRecordingRequestMapper, SqlSessionFactory sqlSessionFactory) {
        super(recordingRequestMapper, batchRecordingRequestMapper, sqlSessionFactory);
    }

    /**
     * The mapper is chosen when the method reference is built, then the int helper applies
     * deleteByIds to the id list.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public RecordingRequest getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * Fills the flag from isBatchContext() and delegates to the overload below.
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria) {
        return searchByCriteria(recordingRequestSearchCriteria, isBatchContext());
    }

    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(recordingRequestSearchCriteria);
    }

    /**
     * Turns agent object ids into recording request ids through the list helper; the mapper is
     * fixed when the method reference is created.
     */
    public List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(agentObjectIds, getMapperWithCurrentContext(batchMode)::selectRecordingRequestIdsByAgentObjectIds);
    }

    /**
     * Takes no flag, so the no-argument getMapperWithCurrentContext decides which mapper runs the
     * query.
     */
    public List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId) {
        return getMapperWithCurrentContext().selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(agentId);
    }

    /**
     * Fills batchMode from isBatchContext() before delegating to the overload below.
     */
    public int update(RecordingRequest recordingRequest) {
        return update(recordingRequest, isBatchContext());
    }

    public int update(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(recordingRequest);
    }

    public int insert(RecordingRequest recordingRequest, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(recordingRequest);
    }
}
