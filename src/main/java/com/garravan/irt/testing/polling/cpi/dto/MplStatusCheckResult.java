/*
 * Two lists of test run ids that start empty and are filled by the caller: runs with at least one
 * finished MPL, and runs whose MPLs are not yet finished.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class MplStatusCheckResult {

    private final List<String> testRunIdsHavingAtLeastOneFinishedMpl = new ArrayList<>();
    private final List<String> testRunIdsHavingNotFinishedMpls = new ArrayList<>();
}
