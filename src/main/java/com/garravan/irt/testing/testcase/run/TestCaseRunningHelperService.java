package com.garravan.irt.testing.testcase.run;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.testcase.run.dto.SendMessageData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

/**
 * Expands the message groups selected for test runs into the inbound messages to send.
 */
@Slf4j
@Service("testCaseRunningHelperService")
@RequiredArgsConstructor
public class TestCaseRunningHelperService {

    private final TestRunDao testRunDao;
    private final MessageDao messageDao;

    /**
     * Inbound messages of a group are sent in the order of their order numbers, then of their ids.
     */
    public List<SendMessageData> getSendMessageDataList(
        @Header("testMessageGroupDataList") List<TestMessageGroupData> testMessageGroupDataList,
        @Header("organizationId") String organizationId
    ) {
        List<SendMessageData> sendMessageDataList = new ArrayList<>();
        Map<String, TestRun> testRunById = new HashMap<>();
        for (TestMessageGroupData groupData : testMessageGroupDataList) {
            TestRun testRun = testRunById.computeIfAbsent(groupData.getTestRunId(), testRunId -> testRunDao.getById(testRunId, false));
            if (testRun == null) {
                log.warn("Test run {} was not found, its messages are not sent", groupData.getTestRunId());
                continue;
            }
            List<Message> inboundMessages = messageDao.searchByCriteria(
                MessageSearchCriteria.builder(organizationId != null ? organizationId : testRun.getOrganizationId())
                    .testCaseIds(List.of(testRun.getTestCaseId()))
                    .groupIds(List.of(groupData.getMessageGroupId()))
                    .direction(Direction.INBOUND)
                    .build(),
                false
            );
            inboundMessages.stream()
                .sorted(Comparator.comparing(Message::getOrderNumber, Comparator.nullsLast(Comparator.naturalOrder()))
                    .thenComparing(Message::getId))
                .forEach(message -> sendMessageDataList.add(new SendMessageData(
                    testRun.getId(),
                    message.getId(),
                    groupData.getAutomaticMessagePollingRequestId(),
                    groupData.isDisableAutomaticPolling()
                )));
        }
        return sendMessageDataList;
    }
}
