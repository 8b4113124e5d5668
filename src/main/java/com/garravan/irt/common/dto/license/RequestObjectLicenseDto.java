/*
 * One object to license, named by system id and object name, with one flag for each licence kind.
 */
package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Data;

@Data
public class RequestObjectLicenseDto {

    private String systemId;
    private String objectName;
    private TrackedObjectType objectType;
    private boolean testing;
    private boolean devOps;
    private boolean migration;
}
