/*
 * MyBatis mapper for message runs, most of them addressed by the pair of test run id and inbound
 * message id. It also links runs to test run results, records a send date or an error text, and
 * clears fields or deletes rows in bulk by id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageRunMapper {

    int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId);

    int insert(MessageRun messageRun);

    int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage);

    List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria);

    MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId);

    /**
     * A separate statement from selectByTestRunIdAndInboundMessageId with the same two keys; like
     * it, it yields null on no match.
     */
    MessageRun selectByTestRunIdAndInboundMessageIdWithTestRunResults(String testRunId, String inboundMessageId);

    /**
     * The returned int is the row count, so 0 means no run had that key pair.
     */
    int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, Date sentDate);

    int update(MessageRun messageRun);

    int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messageIds);

    int deleteByTestRunIds(List<String> testRunIds);
}
