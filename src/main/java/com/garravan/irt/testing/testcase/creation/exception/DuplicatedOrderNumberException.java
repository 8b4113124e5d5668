package com.garravan.irt.testing.testcase.creation.exception;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Outbound messages of one message group got the same order number, so received messages cannot
 * be matched with them; the additional data maps each such order number to the messages carrying
 * it.
 */
@Getter
public class DuplicatedOrderNumberException extends RuntimeException {

    private final Map<String, List<String>> additionalData;

    /**
     * The map is stored as passed and is not copied, so later changes made by the caller show
     * through.
     */
    public DuplicatedOrderNumberException(String message, Map<String, List<String>> additionalData) {
        super(message);
        this.additionalData = additionalData;
    }
}
