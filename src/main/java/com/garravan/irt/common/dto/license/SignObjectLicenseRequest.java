package com.garravan.irt.common.dto.license;

import lombok.Getter;
import lombok.ToString;

/**
 * What the licence server is asked to sign for one object. The object is known to it only by the
 * hash of its name.
 */
@Getter
@ToString
public class SignObjectLicenseRequest {

    /**
     * The only way to build one is create(); the constructor is private. Values are stored exactly
     * as given, with no null check and no hashing, so objectNameHash must already be the hash.
     */
    private final String systemId;
    private final String objectNameHash;
    private final String objectType;
    private final boolean testing;
    private final boolean devOps;
    private final boolean migration;

    private SignObjectLicenseRequest(String systemId, String objectNameHash, String objectType, boolean testing, boolean devOps, boolean migration) {
        this.systemId = systemId;
        this.objectNameHash = objectNameHash;
        this.objectType = objectType;
        this.testing = testing;
        this.devOps = devOps;
        this.migration = migration;
    }

    public static SignObjectLicenseRequest create(
        String systemId,
        String objectNameHash,
        String objectType,
        boolean testing,
        boolean devOps,
        boolean migration
    ) {
        return new SignObjectLicenseRequest(systemId, objectNameHash, objectType, testing, devOps, migration);
    }
}
