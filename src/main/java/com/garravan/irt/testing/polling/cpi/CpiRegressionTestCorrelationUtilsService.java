package com.garravan.irt.testing.polling.cpi;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.polling.cpi.dto.RegressionTestCorrelationId;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Reads the correlation id a regression test message was sent with: "IRT|inboundMessageId|testRunId",
 * or "IRT_conf|..." for test runs with confidential data (see CpiIFlowTestMessageSender).
 */
@Service
@RequiredArgsConstructor
public class CpiRegressionTestCorrelationUtilsService {

    private static final Set<String> REGRESSION_TEST_CORRELATION_ID_PREFIXES = Set.of("IRT", "IRT_conf");

    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;

    /**
     * Returns null when the message is missing or was not sent by a regression test.
     */
    public RegressionTestCorrelationId tryParseRegressionTestCorrelationId(MessageProcessingLog messageProcessingLog) {
        if (messageProcessingLog == null || messageProcessingLog.getCorrelationId() == null) {
            return null;
        }
        // splitPreserveAllTokens keeps empty parts, so "IRT||run1" still yields three parts with
        // an empty middle one. StringUtils.split would give two parts there and the message would
        // be rejected.
        String[] parts = StringUtils.splitPreserveAllTokens(messageProcessingLog.getCorrelationId(), '|');
        // The prefix must match exactly, with no trimming or case folding. A '|' inside either id
        // gives more than three parts, and the message then counts as not sent by a regression
        // test.
        if (parts.length != 3 || !REGRESSION_TEST_CORRELATION_ID_PREFIXES.contains(parts[0])) {
            return null;
        }
        // trimToNull turns blank ids into null, which
        // checkIfInboundMessageIdAndTestRunIdAreNotNull rejects later.
        return new RegressionTestCorrelationId(
            StringUtils.trimToNull(parts[1]),
            StringUtils.trimToNull(parts[2])
        );
    }

    /**
     * Safe to call with the null that tryParseRegressionTestCorrelationId returns for other
     * messages.
     */
    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNull(RegressionTestCorrelationId regressionTestCorrelationId) {
        return regressionTestCorrelationId != null
            && regressionTestCorrelationId.getInboundMessageId() != null
            && regressionTestCorrelationId.getTestRunId() != null;
    }

    /**
     * True only while the test run still waits for results, so messages of finished or deleted
     * runs are not taken as results again.
     */
    public boolean checkIfInboundMessageIdAndTestRunIdAreNotNullAndRegressionTestExists(
        RegressionTestCorrelationId regressionTestCorrelationId,
        String organizationId
    ) {
        // The DAO is only queried when both ids are present. The run must also belong to the given
        // organization.
        if (!checkIfInboundMessageIdAndTestRunIdAreNotNull(regressionTestCorrelationId)
            || testRunDao.getByIdAndOrganizationId(regressionTestCorrelationId.getTestRunId(), organizationId) == null) {
            return false;
        }
        List<Counter> notReceivedCounters = testRunResultDao.selectNotReceivedCountByTestRunIds(
            Collections.singletonList(regressionTestCorrelationId.getTestRunId()),
            false
        );
        // A run with no counter entry counts as 0, so it is treated as no longer waiting.
        return Counter.toMap(notReceivedCounters).getOrDefault(regressionTestCorrelationId.getTestRunId(), 0) > 0;
    }
}
