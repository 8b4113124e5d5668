/*
 * Encrypts and decrypts strings with AES-GCM under one key fixed at construction. create reads the
 * key setting, the constructor hashes it, and encrypt and decrypt share that key and the 12-byte
 * IV layout. Text encrypted here decrypts only under the same key setting.
 */
package com.garravan.irt.util.cipher;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * AES/GCM encryption of stored secrets (passwords, client secrets). The key comes from the
 * setting {@code irt.cipher.key} (system property, or environment variable IRT_CIPHER_KEY);
 * its SHA-256 digest is the 256-bit AES key. The result is Base64 of IV followed by cipher text.
 */
public class GarravanCipher {

    public static final String KEY_PROPERTY = "irt.cipher.key";
    public static final String KEY_ENVIRONMENT_VARIABLE = "IRT_CIPHER_KEY";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * Shared by all instances; each encryption draws a fresh IV from it, so one value encrypts to
     * different text each time.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final SecretKeySpec secretKey;

    /**
     * Any key length works, because the SHA-256 digest is always 32 bytes, which makes an AES-256
     * key.
     */
    private GarravanCipher(String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot initialize cipher", ex);
        }
    }

    public static GarravanCipher create() {
        String key = System.getProperty(KEY_PROPERTY);
        // The system property wins. An empty property falls through to the environment variable,
        // and an empty or absent variable as well leads to the exception.
        if (StringUtils.isEmpty(key)) {
            key = System.getenv(KEY_ENVIRONMENT_VARIABLE);
        }
        if (StringUtils.isEmpty(key)) {
            throw new IllegalStateException(String.format("Cipher key is not set: define %s or %s", KEY_PROPERTY, KEY_ENVIRONMENT_VARIABLE));
        }
        return new GarravanCipher(key);
    }

    public String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For "abc": 3 bytes of cipher text plus the 16-byte tag give 19 bytes, and the
            // 12-byte IV brings that to 31, which Base64 turns into 44 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot encrypt value", ex);
        }
    }

    public String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 12 bytes are read back as the IV; the rest is the cipher text with its
            // tag, which doFinal checks.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            throw new IllegalStateException("Cannot decrypt value", ex);
        }
    }
}
