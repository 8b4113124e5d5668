// Stands in for HashBuilder of the maker's com.garravan.commons library (hash over several values).
package com.garravan.commons;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashBuilder {

    private final MessageDigest digest;

    private HashBuilder() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static HashBuilder init() {
        return new HashBuilder();
    }

    // Each value is length-prefixed so that ("ab", "c") and ("a", "bc") hash differently; null differs from "".
    public HashBuilder append(String value) {
        if (value == null) {
            digest.update((byte) 0);
        } else {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            digest.update((byte) 1);
            digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.US_ASCII));
            digest.update((byte) ':');
            digest.update(bytes);
        }
        return this;
    }

    public String build() {
        return HexFormat.of().formatHex(digest.digest());
    }
}
