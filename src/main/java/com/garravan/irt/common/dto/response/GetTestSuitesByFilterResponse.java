/*
 * One page of test suites with page and total counts; the all-args constructor takes them in this
 * field order.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TestingTemplate;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetTestSuitesByFilterResponse {

    private List<TestingTemplate> testSuites;
    private int countOfPages;
    private int totalCountOfObjects;
}
