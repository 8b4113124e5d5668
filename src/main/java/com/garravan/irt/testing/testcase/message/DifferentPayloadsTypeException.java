package com.garravan.irt.testing.testcase.message;

/**
 * A new payload does not have the file type of the payload it replaces.
 */
public class DifferentPayloadsTypeException extends RuntimeException {

    /**
     * Unchecked, so callers are not forced to catch it.
     */
    public DifferentPayloadsTypeException(String message) {
        super(message);
    }
}
