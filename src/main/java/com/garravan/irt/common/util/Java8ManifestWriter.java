package com.garravan.irt.common.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Writes a manifest the way Java 8 did: main attributes with the version first, lines cut every
 * 72 bytes regardless of UTF-8 character bounds. Cloud Integration compares bundles written this
 * way, and Manifest.write of newer JDKs breaks lines differently. The stream is not closed, so it
 * can be a zip entry.
 */
public final class Java8ManifestWriter {

    private static final String LINE_END = "\r\n";

    private Java8ManifestWriter() {
    }

    public static void write(Manifest manifest, OutputStream out) throws IOException {
        StringBuilder content = new StringBuilder();
        // The main section comes first. Every section, including each named entry, ends with an
        // empty line.
        writeMainAttributes(manifest.getMainAttributes(), content);
        for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
            content.append(make72Safe("Name: " + toByteChars(entry.getKey()) + LINE_END));
            writeAttributes(entry.getValue(), content);
        }
        // Every char is below 256 after toByteChars, so ISO-8859-1 writes each as the byte it
        // stands for, giving back the UTF-8 bytes.
        out.write(content.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Flushed but not closed, so the stream can go on, e.g. as a zip entry.
        out.flush();
    }

    private static void writeMainAttributes(Attributes attributes, StringBuilder content) {
        String versionName = Attributes.Name.MANIFEST_VERSION.toString();
        String version = attributes.getValue(versionName);
        // Without Manifest-Version, Signature-Version leads instead. With neither present, no main
        // attribute is written, only the empty line.
        if (version == null) {
            versionName = Attributes.Name.SIGNATURE_VERSION.toString();
            version = attributes.getValue(versionName);
        }
        if (version != null) {
            content.append(versionName).append(": ").append(version).append(LINE_END);
        }
        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
            String name = entry.getKey().toString();
            // The version attribute was already written first, so it is skipped here, ignoring
            // case like attribute names.
            if (version != null && !name.equalsIgnoreCase(versionName)) {
                content.append(make72Safe(name + ": " + toByteChars((String) entry.getValue()) + LINE_END));
            }
        }
        content.append(LINE_END);
    }

    private static void writeAttributes(Attributes attributes, StringBuilder content) {
        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
            content.append(make72Safe(entry.getKey() + ": " + toByteChars((String) entry.getValue()) + LINE_END));
        }
        content.append(LINE_END);
    }

    // One char per UTF-8 byte, so the 72 limit counts bytes as Java 8 did.
    private static String toByteChars(String value) {
        if (value == null) {
            return "null";
        }
        return new String(value.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
    }

    /**
     * The length includes the trailing CRLF, so every physical line is 72 bytes with its CRLF.
     * E.g. a 100-char line becomes 70 chars, CRLF, then a space and the remaining 28 chars with
     * CRLF. The length - 2 bound never breaks right before the final CRLF.
     */
    private static String make72Safe(String line) {
        StringBuilder safeLine = new StringBuilder(line);
        int length = safeLine.length();
        if (length > 72) {
            int index = 70;
            while (index < length - 2) {
                safeLine.insert(index, "\r\n ");
                index += 72;
                length += 3;
            }
        }
        return safeLine.toString();
    }
}
