package com.garravan.irt.common.model.stats;

import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Message counts of a test run by comparison outcome, collected while the run is processed.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TestRunStatistics {

    private int successfulMessagesCount;

    private int failedMessagesCount;

    private int unexpectedMessagesCount;

    private int notComparedMessagesCount;

    private int notReceivedMessagesCount;

    /**
     * A result is created NOT_RECEIVED for each expected message when the run starts; a received
     * message is compared with its expected one, and one nobody expected is stored without an
     * expected message.
     */
    public void count(TestRunResult testRunResult) {
        // Order matters. NOT_RECEIVED is checked first. A result without an expected message then
        // counts as unexpected whatever its status, so SUCCESSFUL and FAILED count only matched
        // messages. Any other status counts as not compared.
        if (TestRunResultStatus.NOT_RECEIVED.equals(testRunResult.getResultStatus())) {
            notReceivedMessagesCount++;
        } else if (testRunResult.getExpectedMessageId() == null) {
            unexpectedMessagesCount++;
        } else if (TestRunResultStatus.SUCCESSFUL.equals(testRunResult.getResultStatus())) {
            successfulMessagesCount++;
        } else if (TestRunResultStatus.FAILED.equals(testRunResult.getResultStatus())) {
            failedMessagesCount++;
        } else {
            notComparedMessagesCount++;
        }
    }

    /**
     * Test runs without statistics keep their stored counts.
     */
    public static void enrichTestRunsWithStatistics(List<TestRun> testRuns, Map<String, TestRunStatistics> testRunIdToStatistics) {
        // All five counts of a run present in the map are overwritten. The map is keyed by test
        // run id.
        for (TestRun testRun : testRuns) {
            TestRunStatistics statistics = testRunIdToStatistics.get(testRun.getId());
            if (statistics == null) {
                continue;
            }
            testRun.setSuccessfulMessagesCount(statistics.getSuccessfulMessagesCount());
            testRun.setFailedMessagesCount(statistics.getFailedMessagesCount());
            testRun.setUnexpectedMessagesCount(statistics.getUnexpectedMessagesCount());
            testRun.setNotComparedMessagesCount(statistics.getNotComparedMessagesCount());
            testRun.setNotReceivedMessagesCount(statistics.getNotReceivedMessagesCount());
        }
    }
}
