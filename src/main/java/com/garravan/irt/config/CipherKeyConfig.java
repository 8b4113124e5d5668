package com.garravan.irt.config;

import com.garravan.irt.util.cipher.GarravanCipher;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * GarravanCipher is created statically; this hands it the key from the program's settings
 * (irt.cipher.key) unless a system property already sets one.
 */
@Configuration
public class CipherKeyConfig {

    /**
     * The empty default after the colon lets the context start when irt.cipher.key is not set.
     */
    public CipherKeyConfig(@Value("${" + GarravanCipher.KEY_PROPERTY + ":}") String cipherKey) {
        // An existing system property always wins, and an empty setting never clears one.
        if (StringUtils.isNotEmpty(cipherKey) && StringUtils.isEmpty(System.getProperty(GarravanCipher.KEY_PROPERTY))) {
            System.setProperty(GarravanCipher.KEY_PROPERTY, cipherKey);
        }
    }
}
