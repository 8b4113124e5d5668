/*
 * Reply to a test case migration, carrying one test suite id.
 */
package com.garravan.irt.testing.testcase.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrateTestCasesResponse {

    private String testSuiteId;
}
