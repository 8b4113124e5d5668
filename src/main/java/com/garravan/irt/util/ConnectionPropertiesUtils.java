package com.garravan.irt.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.cipher.GarravanCipher;

import org.apache.commons.lang3.StringUtils;

/**
 * URL and credentials of the system an agent points at. Stored agents hold their secrets
 * encrypted; an agent whose secrets were decrypted before is read as it is.
 */
public final class ConnectionPropertiesUtils {

    private ConnectionPropertiesUtils() {
    }

    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        return ConnectionProperties.builder()
            .url(agent.getUrlRemovingDefaultPortIfNecessary())
            .username(agent.getUsername())
            .password(decryptIfEncrypted(agent.getPassword()))
            .authenticationType(additionalData.getAuthenticationType())
            .oauthUrl(additionalData.getOauthUrl())
            .clientId(additionalData.getClientId())
            .clientSecret(decryptIfEncrypted(additionalData.getClientSecret()))
            .build();
    }

    private static String decryptIfEncrypted(String value) {
        // Blank values and the password stub pass through without touching the cipher, so they
        // need no key.
        if (StringUtils.isBlank(value) || Agent.PWD_STUB.equals(value)) {
            return value;
        }
        // create() sits outside the try, so a missing cipher key propagates as
        // IllegalStateException instead of being read as plain text.
        GarravanCipher cipher = GarravanCipher.create();
        try {
            return cipher.decrypt(value);
        } catch (IllegalStateException ex) {
            // not produced by the cipher: the value is already plain
            return value;
        }
    }
}
