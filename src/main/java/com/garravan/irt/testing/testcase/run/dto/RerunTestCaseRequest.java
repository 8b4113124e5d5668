/*
 * Carries the options of a rerun request: which test runs to rerun, change list activation,
 * channel password updates and automatic polling.
 */
package com.garravan.irt.testing.testcase.run.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RerunTestCaseRequest {

    private List<String> testRunIds;

    private boolean activateChangeList;

    private boolean updateChannelsWithPassword;

    private List<String> integrationObjectIdsWithPassword;

    private boolean disableAutomaticPolling;
}
