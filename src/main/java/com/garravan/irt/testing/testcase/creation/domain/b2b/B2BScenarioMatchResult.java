package com.garravan.irt.testing.testcase.creation.domain.b2b;

import java.util.List;

/**
 * Outcome of matching a message's B2B parameters against one scenario; it matches when there are
 * no validation errors.
 */
public record B2BScenarioMatchResult(boolean matches, List<String> validationErrors) {
}
