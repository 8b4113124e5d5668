/*
 * Unchecked application error that also carries details of the missing object licence.
 */
package com.garravan.irt.common.exception;

import com.garravan.irt.common.dto.license.MissingObjectLicenseData;

import lombok.Getter;

@Getter
public class ObjectLicenseException extends ApplicationException {

    /**
     * Transient, so Java serialization of the exception drops these details.
     */
    private final transient MissingObjectLicenseData missingObjectLicenseData;

    public ObjectLicenseException(String message, MissingObjectLicenseData missingObjectLicenseData) {
        super(message);
        this.missingObjectLicenseData = missingObjectLicenseData;
    }
}
