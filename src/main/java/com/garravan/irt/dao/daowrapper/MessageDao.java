/*
 * Serves message queries, counts, updates and deletes by forwarding each one to a MessageMapper
 * from the inherited getMapperWithCurrentContext, called either with no argument or with the
 * caller's isBatch flag. Methods that take a list of ids do not call the mapper directly; they
 * hand the list and a mapper method reference to inherited helpers such as
 * applyMethodWithStringCollectionArgumentAndThatReturnList, its ReturnInt twin, or
 * performPartialOperation. searchByCriteria does its own splitting. When its four id lists
 * together exceed MAX_NUMBER_OF_PARAMS_IN_LIST, one list is fed to the mapper in pieces and the
 * results of all pieces are concatenated.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.filter.MessageFilter;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDao extends AbstractDao<MessageMapper> {

    /**
     * Both mappers and the SqlSessionFactory go to AbstractDao; the isBatch arguments used by the
     * methods below are handed to that inherited lookup rather than interpreted here.
     */
    public MessageDao(
        MessageMapper mapper,
        @Qualifier("batchMessageMapper") MessageMapper batchMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Message selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public Message selectByIdAndOrganizationId(
        String id,
        String organizationId
    ) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public Message selectByIdAndOrganizationId(
        String id,
        String organizationId,
        boolean isBatch
    ) {
        return getMapperWithCurrentContext(isBatch).selectByIdAndOrganizationId(id, organizationId);
    }

    public List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatch) {
        // A method reference of the form expression::method evaluates its expression at once, so
        // the mapper for the given isBatch context is fetched a single time here, before the
        // helper runs, however often the helper later invokes it.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(isBatch)::selectPayloadIdsByRecordingRequestIds);
    }

    public List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(isBatch)::selectInboundCountByRecordingRequestIds);
    }

    public List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(isBatch)::selectOutboundCountByRecordingRequestIds);
    }

    public List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(recordingRequestIds, getMapperWithCurrentContext(isBatch)::selectStoredRemotelyCountByRecordingRequestIds);
    }

    public List<Counter> selectInboundCountByTestCaseIds(List<String> testCaseIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, getMapperWithCurrentContext(isBatch)::selectInboundCountByTestCaseIds);
    }

    public List<Counter> selectOutboundCountByTestCaseIds(List<String> testCaseIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testCaseIds, getMapperWithCurrentContext(isBatch)::selectOutboundCountByTestCaseIds);
    }

    public Integer getCountOfMessagesByFilter(MessageFilter messageFilter) {
        return getMapperWithCurrentContext().getCountOfMessagesByFilter(messageFilter);
    }

    public List<Message> selectByFilter(MessageFilter messageFilter) {
        return getMapperWithCurrentContext().selectByFilter(messageFilter);
    }

    public List<PairOfStrings> selectInboundMessageIdToGroupIdLinksByInboundMessageIds(List<String> inboundMessageIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(inboundMessageIds, getMapperWithCurrentContext(isBatch)::selectInboundMessageIdToGroupIdLinksByInboundMessageIds);
    }

    public List<PairOfStrings> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(inboundMessageIds, getMapperWithCurrentContext(isBatch)::selectInboundMessageIdToPayloadIdLinksByInboundMessageIds);
    }

    public List<PairOfStringAndInteger> selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds(List<String> testingTemplateIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(testingTemplateIds, getMapperWithCurrentContext(isBatch)::selectInboundMessagesCountToTestingTemplateIdByTestingTemplateIds);
    }

    public List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalMessageId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).selectMessageIdOrTestRunResultIdByExternalId(externalMessageId);
    }

    public List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalMessageId) {
        return getMapperWithCurrentContext().selectMessageIdOrTestRunResultIdByExternalId(externalMessageId);
    }

    public List<String> selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(String testCaseId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).selectMessageGroupIdsOfGroupsWithoutOutboundMessagesByTestCaseId(testCaseId);
    }

    public void insert(Message message) {
        getMapperWithCurrentContext().insert(message);
    }

    public void update(Message message) {
        getMapperWithCurrentContext().update(message);
    }

    public int updateTestCaseIdByTestCaseIds(String newTestCaseId, List<String> oldTestCaseIds, boolean isBatch) {
        // CollectionUtils.size returns 0 for a null list, so a null oldTestCaseIds yields a size
        // of 0 here instead of a NullPointerException.
        int numberOfElementsInAllLists = CollectionUtils.size(oldTestCaseIds);
        // The lambda may run more than once and cannot reassign a captured local int, so a
        // MutableInt sums the updated-row counts; for example, two partitions updating 3 and 5
        // rows return 8.
        MutableInt result = new MutableInt(0);
        performPartialOperation(
            numberOfElementsInAllLists,
            oldTestCaseIds,
            oldTestCaseIdsPartition -> result.add(getMapperWithCurrentContext(isBatch).updateTestCaseIdByTestCaseIds(newTestCaseId, oldTestCaseIdsPartition))
        );
        return result.getValue();
    }

    public int deleteByIds(List<String> messageIds, boolean isBatch) {
        // The deleted-row count comes back through the inherited int helper, with the mapper for
        // the isBatch context bound before the helper is called.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(messageIds, getMapperWithCurrentContext(isBatch)::deleteByIds);
    }

    public int deleteByRecordingRequestIds(List<String> recordingRequestIds, boolean isBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(recordingRequestIds, getMapperWithCurrentContext(isBatch)::deleteByRecordingRequestIds);
    }

    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria) {
        // Takes the flag from the inherited isBatchContext() rather than from a caller argument,
        // then follows the same path as the two-argument form.
        return searchByCriteria(messageSearchCriteria, isBatchContext());
    }

    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria, boolean isBatch) {

        // The limit is applied to the sum of all four lists, not to each one separately; for
        // example, 1200 test case ids plus 1000 message ids give 2200, which is then compared with
        // MAX_NUMBER_OF_PARAMS_IN_LIST.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(messageSearchCriteria);

        // At or below the limit, the caller's criteria go to the mapper in a single call and no
        // copy is made.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS_IN_LIST) {
            return getMapperWithCurrentContext(isBatch).searchByCriteria(messageSearchCriteria);
        }

        List<Message> messages = new ArrayList<>();
        // The setters below act on the object returned by copyMessageSearchCriteria, never on
        // messageSearchCriteria itself. That one object is reused for every partition: each setter
        // replaces only the list being split, and the other three lists keep their copied values.
        MessageSearchCriteria partialMessageSearchCriteria = MessageSearchCriteria.copyMessageSearchCriteria(messageSearchCriteria);

        // Split one list into partitions: the first of message ids, group ids and recording request ids
        // that has more than 2000 elements, otherwise test case ids.

        if (CollectionUtils.size(messageSearchCriteria.getMessageIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            // The order of these checks decides which list is split. If both message ids and group
            // ids exceed the limit, only message ids are partitioned, and the full group id list
            // goes with every partition.
            performPartialOperation(
                numberOfElementsInAllLists,
                messageSearchCriteria.getMessageIds(),
                messageIdPartition -> {
                    partialMessageSearchCriteria.setMessageIds(messageIdPartition);
                    // Results are appended in partition order and are not de-duplicated across
                    // partitions.
                    messages.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialMessageSearchCriteria));
                });
        } else if (CollectionUtils.size(messageSearchCriteria.getGroupIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(
                numberOfElementsInAllLists,
                messageSearchCriteria.getGroupIds(),
                groupIdPartition -> {
                    partialMessageSearchCriteria.setGroupIds(groupIdPartition);
                    messages.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialMessageSearchCriteria));
                });
        } else if (CollectionUtils.size(messageSearchCriteria.getRecordingRequestIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(
                numberOfElementsInAllLists,
                messageSearchCriteria.getRecordingRequestIds(),
                recordingRequestIdPartition -> {
                    partialMessageSearchCriteria.setRecordingRequestIds(recordingRequestIdPartition);
                    messages.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialMessageSearchCriteria));
                });
        } else {
            // This branch is reached when no single one of the first three lists exceeds the limit
            // but their sum with the test case ids does, for example 1500 message ids plus 1500
            // group ids. The test case id list is then the one passed for splitting, even if it is
            // small or null.
            performPartialOperation(
                numberOfElementsInAllLists,
                messageSearchCriteria.getTestCaseIds(),
                testCaseIdPartition -> {
                    partialMessageSearchCriteria.setTestCaseIds(testCaseIdPartition);
                    messages.addAll(getMapperWithCurrentContext(isBatch).searchByCriteria(partialMessageSearchCriteria));
                });
        }

        return messages;
    }

    public Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public Integer selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId) {
        return getMapperWithCurrentContext().selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    /**
     * Unlike update(Message), this overload returns the mapper's int result and takes its context
     * from the isBatch argument.
     */
    public int update(Message message, boolean isBatch) {
        return getMapperWithCurrentContext(isBatch).update(message);
    }

    private int getNumberOfElementsInAllLists(MessageSearchCriteria messageSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        // Each CollectionUtils.size call counts a null list as 0, so criteria that leave some
        // lists unset add nothing for them to the total.
        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getTestCaseIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getRecordingRequestIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getMessageIds());
        numberOfElementsInAllLists += CollectionUtils.size(messageSearchCriteria.getGroupIds());
        return numberOfElementsInAllLists;
    }

}
