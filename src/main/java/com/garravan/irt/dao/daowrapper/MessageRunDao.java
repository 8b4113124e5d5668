/*
 * Stores message runs and queries them through a MessageRunMapper. Most lookups and status writes
 * address a run by the pair of test run id and inbound message id rather than by the run's own id.
 * Every method picks its mapper by passing batchMode to the inherited getMapperWithCurrentContext.
 * The methods that take an id list send it, together with a method reference bound to that mapper,
 * through the inherited int-returning helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageRunSearchCriteria;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.dao.MessageRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageRunDao extends AbstractDao<MessageRunMapper> {

    public MessageRunDao(MessageRunMapper messageRunMapper, @Qualifier("batchMessageRunMapper") MessageRunMapper batchMessageRunMapper, SqlSessionFactory sqlSessionFactory) {
        super(messageRunMapper, batchMessageRunMapper, sqlSessionFactory);
    }

    /**
     * Adds one link row between a message run and a test run result, passing the two ids in that
     * order.
     */
    public int addLinkBetweenMessageRunAndTestRunResult(String messageRunId, String testRunResultId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenMessageRunAndTestRunResult(messageRunId, testRunResultId);
    }

    public int insert(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(messageRun);
    }

    /**
     * Error text is stored against the test run id and inbound message id key, not against the
     * run's own id.
     */
    public int saveErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, String errorMessage, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).saveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage);
    }

    public List<MessageRun> searchByCriteria(MessageRunSearchCriteria messageRunSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(messageRunSearchCriteria);
    }

    public MessageRun selectByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId);
    }

    /**
     * Uses the same key as the previous lookup, but calls a separate mapper statement whose result
     * also covers the linked test run results.
     */
    public MessageRun selectByTestRunIdAndInboundMessageIdWithTestRunResults(String testRunId, String inboundMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestRunIdAndInboundMessageIdWithTestRunResults(testRunId, inboundMessageId);
    }

    /**
     * The sent date and the cleared error are written in one mapper call, the counterpart of
     * saveErrorMessageByTestRunIdAndInboundMessageId for the same key.
     */
    public int setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(String testRunId, String inboundMessageId, Date sentDate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, sentDate);
    }

    public int update(MessageRun messageRun, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(messageRun);
    }

    /**
     * The mapper is bound into the method reference when it is created, and the inherited helper
     * then applies it to the message id list.
     */
    public int updateInboundMsgIdWithNullValuesByMessageIds(List<String> messageIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(messageIds, getMapperWithCurrentContext(batchMode)::updateInboundMsgIdWithNullValuesByMessageIds);
    }

    /**
     * Removes the runs for all the given test run ids in one helper call, returning the helper's
     * int unchanged.
     */
    public int deleteByTestRunIds(List<String> testRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(testRunIds, getMapperWithCurrentContext(batchMode)::deleteByTestRunIds);
    }
}
