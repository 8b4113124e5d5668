package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.TestRun;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One page of the filtered list with the count of all matches.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GetTestRunsByFilterResponse {

    private List<TestRun> testRuns = new ArrayList<>();

    /**
     * Count over all pages; testRuns holds only the current page.
     */
    private long totalCount;
}
