/*
 * Request body that links test cases to a landscape; validate() rejects an empty id list or any
 * null or blank id, and leaves landscapeId unchecked.
 */
package com.garravan.irt.testing.testcase.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Links test cases to a landscape; a null landscape id removes the link.
 */
@Getter
@Setter
@ToString
public class UpdateLandscapeLinkForTestCasesRequest {

    private List<String> testCaseIds;

    private String landscapeId;

    public void validate() {
        if (CollectionUtils.isEmpty(testCaseIds)) {
            throw new IllegalArgumentException("Test case ids must not be empty");
        }
        // Runs after the empty check, so testCaseIds is non-null here; a single null or blank
        // entry rejects the whole request.
        if (testCaseIds.stream().anyMatch(id -> id == null || id.isBlank())) {
            throw new IllegalArgumentException("Test case ids must not be blank");
        }
    }
}
