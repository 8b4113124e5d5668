/*
 * Checks a signature over the text "version|salt|signed data", encoded as UTF-8, against a licence
 * key given in Base64. A missing public key, version or licence key gives false, and so does any
 * exception raised while verifying, so callers see only a yes or a no.
 */
package com.garravan.irt.license;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks the RSA signature that the licence server put on the signed data of a licence.
 */
@Slf4j
final class LicenseSignatureVerifier {

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    private LicenseSignatureVerifier() {
    }

    static boolean verify(PublicKey publicKey, String signedData, String salt, LicenseModelVersion licenseModelVersion, String licenseKey) {
        if (publicKey == null || StringUtils.isEmpty(licenseKey) || licenseModelVersion == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            // A null salt joins as an empty string: version "1", no salt and data "a|b" give
            // "1||a|b".
            signature.update(String.join("|", licenseModelVersion.getVersion(), StringUtils.defaultString(salt), signedData)
                .getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(licenseKey));
        } catch (Exception ex) {
            log.warn("License key verification failed: {}", ex.getMessage());
            return false;
        }
    }
}
