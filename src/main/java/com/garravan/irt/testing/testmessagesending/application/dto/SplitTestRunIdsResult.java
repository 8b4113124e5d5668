package com.garravan.irt.testing.testmessagesending.application.dto;

import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;

/**
 * Test run ids grouped by the agent that receives their messages; best-effort PRO runs that are
 * tested with mock data are listed separately, since their receiver channels are substituted first.
 */
@Getter
@ToString
public class SplitTestRunIdsResult implements Serializable {

    /**
     * It holds every split run, keyed by the agent id chosen in splitTestRunIds. A HashMap keeps
     * no order among agents.
     */
    private final Map<String, List<String>> agentIdToTestRunIds = new HashMap<>();

    /**
     * It holds whole TestRun objects rather than ids. Each entry also appears under the same agent
     * id in agentIdToTestRunIds.
     */
    private final Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting = new HashMap<>();
}
