package com.garravan.irt.testing.integrationobject.dto;

import lombok.Data;

/**
 * One set of order expressions written to both the recording and the test configuration.
 */
@Data
public class UpdateRecordingAndTestConfigOrderExpressionsRequest {

    private String orderExpressions;
}
