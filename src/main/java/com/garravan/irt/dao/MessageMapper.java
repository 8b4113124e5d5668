/*
 * MyBatis mapper for messages. Beyond single lookups, criteria search and writes, it offers bulk
 * counts as Counter projections by recording request or test case ids, link projections as string
 * pairs from inbound message ids, payload ids by recording requests, and a filter query paired
 * with a count that takes the same MessageFilter. Deletes run by message ids or by recording
 * request ids, one update moves messages from several old test case ids to a new one, and write
 * methods return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMapper {

    Message selectById(String id);

    Message selectByIdAndOrganizationId(String id, String organizationId);

    List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds);

    List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds);

    /**
     * The boxed Integer is null when the statement yields no row, so callers that unbox it must
     * allow for that.
     */
    Integer getCountOfMessagesByFilter(MessageFilter messageFilter);

    List<Message> selectByFilter(MessageFilter messageFilter);

    List<PairOfStrings> selectInboundMessageIdToGroupIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    List<PairOfStringAndInteger> selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds(List<String> testingTemplateIds);

    List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalMessageId);

    List<String> selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(String testCaseId);

    Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId);

    List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria);

    int insert(Message message);

    int update(Message message);

    int updateTestCaseIdByTestCaseIds(String newTestCaseId, List<String> oldTestCaseIds);

    int deleteByIds(List<String> messageIds);

    int deleteByRecordingRequestIds(List<String> recordingRequestIds);
}
