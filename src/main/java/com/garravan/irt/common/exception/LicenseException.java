/*
 * Unchecked licence error; its retryable flag is always false and it carries no additional data.
 */
package com.garravan.irt.common.exception;

public class LicenseException extends ApplicationException {

    public LicenseException(String message) {
        super(message);
    }

    protected LicenseException(String message, Throwable cause) {
        super(message, cause);
    }
}
