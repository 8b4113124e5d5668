package com.garravan.irt.service.agreement.execution.records;

/**
 * A B2B scenario of an agreement that was edited in TPM and still has to be applied: its
 * transaction id and its displayed name.
 */
public record EditedB2BScenario(String id, String name) {
}
