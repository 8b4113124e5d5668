/*
 * Licence model versions. Each version string heads the signed text, and the last declared
 * constant counts as the latest.
 */
package com.garravan.irt.license;

import lombok.Getter;

@Getter
public enum LicenseModelVersion {

    V1("1");

    private final String version;

    LicenseModelVersion(String version) {
        this.version = version;
    }

    public static LicenseModelVersion getLatestVersion() {
        LicenseModelVersion[] versions = values();
        return versions[versions.length - 1];
    }
}
