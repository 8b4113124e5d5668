package com.garravan.irt.common.exception;

import com.garravan.irt.common.dto.license.UploadLicenseRequestDto;

import lombok.Getter;

/**
 * Carries the data the user needs to upload the licence by hand when the licence server cannot be
 * reached.
 */
@Getter
public class LicenseServerConnectionException extends LicenseException {

    /**
     * Transient, so Java serialization of the exception drops it. The upload data is read through
     * the Lombok getter.
     */
    private final transient UploadLicenseRequestDto uploadLicenseRequestDto;

    public LicenseServerConnectionException(String message, Throwable cause, UploadLicenseRequestDto uploadLicenseRequestDto) {
        super(message, cause);
        this.uploadLicenseRequestDto = uploadLicenseRequestDto;
    }
}
