/*
 * Holds the licence data of one object and checks its signature. The six licence fields are joined
 * with "|" in a fixed order, and that text goes to the shared verifier; changing the order or a
 * field's text form breaks every existing key.
 */
package com.garravan.irt.license;

import java.security.PublicKey;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ObjectLicense {

    private String licenseId;
    private String systemId;
    private String objectHash;
    private boolean testing;
    private boolean devOps;
    private boolean migration;
    private String licenseKey;

    public boolean validateLicenseKey(PublicKey publicKey, String salt, LicenseModelVersion licenseModelVersion) {
        // Null strings become the word "null" and booleans become "true" or "false": id "L1", no
        // system, hash "h", testing true and the rest false give "L1|null|h|true|false|false".
        String signedData = String.join("|",
            String.valueOf(licenseId),
            String.valueOf(systemId),
            String.valueOf(objectHash),
            String.valueOf(testing),
            String.valueOf(devOps),
            String.valueOf(migration)
        );
        return LicenseSignatureVerifier.verify(publicKey, signedData, salt, licenseModelVersion, licenseKey);
    }
}
