package com.garravan.irt.testing.sharedconfig;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Comparison settings shared by test cases. Settings linked to the test case itself win; without
 * them the test case is compared with the settings of its integration object's test configuration.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SharedConfigService {

    /**
     * Only the test case id and the batch flag reach the lookup. Without a test case id no query
     * runs and null is returned.
     */
    private final ComparisonSettingsDao comparisonSettingsDao;

    /**
     * Returns null when no comparison settings are linked to the test case.
     */
    public ComparisonSettings getMostSuitableComparisonSettings(String message, String partner, String testCaseId, String agentObjectId, boolean batchMode) {
        // The message, partner and agent object id only go into the log line below.
        ComparisonSettings comparisonSettings = testCaseId != null ? comparisonSettingsDao.selectByTestCaseId(testCaseId, batchMode) : null;
        log.debug("Comparison settings for test case {} (message {}, partner {}, agent object {}): {}", testCaseId, message, partner, agentObjectId, comparisonSettings);
        return comparisonSettings;
    }
}
