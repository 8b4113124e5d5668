/*
 * Collects the ids of started test runs and the preparation warnings; the warnings list is final,
 * so callers fill it rather than replace it.
 */
package com.garravan.irt.testing.testcase.run.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseRunningResult {

    private List<String> testRunIds = new ArrayList<>();

    private final List<String> testCasePreparationWarnings = new ArrayList<>();
}
