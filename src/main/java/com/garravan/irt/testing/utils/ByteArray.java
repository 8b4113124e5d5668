package com.garravan.irt.testing.utils;

import java.nio.charset.Charset;

import lombok.Data;

/**
 * An uploaded file: its name, its content (Base64 in JSON) and the charset its text is read in,
 * UTF-8 when none is given.
 */
@Data
public class ByteArray {

    private String title;
    private byte[] bytes;
    private String encoding = "UTF-8";

    /**
     * Returns null when no content is set. An unknown or null encoding name makes Charset.forName
     * throw.
     */
    public String getString() {
        return bytes != null ? new String(bytes, Charset.forName(encoding)) : null;
    }
}
