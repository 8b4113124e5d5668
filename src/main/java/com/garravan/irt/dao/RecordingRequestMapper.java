/*
 * MyBatis mapper for recording requests: single lookup, insert and update, bulk delete by ids, a
 * criteria search, and two selects that return only ids. One of those selects is keyed by agent
 * object ids, the other by an agent id for started requests with no test run id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RecordingRequestMapper {

    int deleteByIds(List<String> ids);

    RecordingRequest getById(String id);

    List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria recordingRequestSearchCriteria);

    List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds);

    List<String> selectStartedRecordingRequestIdsWithTestRunIdIsNullByAgentId(String agentId);

    int update(RecordingRequest recordingRequest);

    int insert(RecordingRequest recordingRequest);
}
