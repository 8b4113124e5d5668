package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.license.IrtLicenseActualData;
import com.garravan.irt.license.LicenseModelVersion;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Returned when the licence server cannot be reached: the user takes this data to the licence
 * portal and uploads the signed result by hand.
 */
@Getter
@ToString
@AllArgsConstructor
public class UploadLicenseRequestDto {

    /**
     * All fields are final and set only through the all-arguments constructor, whose parameters
     * follow this field order.
     */
    private final String licenseId;
    private final IrtLicenseActualData actualData;
    private final List<SignObjectLicenseRequest> objectLicenseRequests;
    private final LicenseModelVersion licenseModelVersion;
}
