/*
 * Holds only the title of a test suite to create or update.
 */
package com.garravan.irt.testing.api.testsuite.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateOrUpdateTestSuiteRequest {

    private String title;
}
