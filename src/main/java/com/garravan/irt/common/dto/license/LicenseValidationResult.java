/*
 * Tells whether a licence is valid; the one-argument constructor leaves errorMessage null.
 */
package com.garravan.irt.common.dto.license;

public record LicenseValidationResult(boolean valid, String errorMessage) {

    public LicenseValidationResult(boolean valid) {
        this(valid, null);
    }
}
