package com.garravan.irt.testing.testcase.creation.exception;

import lombok.Getter;

/**
 * Manual upload of B2B test cases stopped on validation errors; the flags tell the client whether
 * a retry with suppressed errors, or with only matching groups, can succeed.
 */
@Getter
public class B2BScenarioManualTestCaseCreationException extends RuntimeException {

    private final boolean canBeSuppressed;

    private final boolean canBeSuppressedToUploadOnlyMatching;

    /**
     * Both flags are final and set only here, so a handler reads exactly what the thrower decided.
     */
    public B2BScenarioManualTestCaseCreationException(String message, boolean canBeSuppressed, boolean canBeSuppressedToUploadOnlyMatching) {
        super(message);
        this.canBeSuppressed = canBeSuppressed;
        this.canBeSuppressedToUploadOnlyMatching = canBeSuppressedToUploadOnlyMatching;
    }
}
