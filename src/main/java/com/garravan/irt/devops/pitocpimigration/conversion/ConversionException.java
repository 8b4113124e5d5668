/*
 * Unchecked failure of a conversion step, carrying a message and optionally the underlying cause.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

public class ConversionException extends RuntimeException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
