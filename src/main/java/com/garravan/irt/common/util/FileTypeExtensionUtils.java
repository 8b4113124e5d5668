package com.garravan.irt.common.util;

import com.garravan.diff.core.enumeration.FileType;

import java.util.Locale;

public final class FileTypeExtensionUtils {

    private FileTypeExtensionUtils() {
    }

    /**
     * Maps the content type of a partner directory binary parameter (a MIME type or a bare
     * extension such as "xsl") to the kind of comparison it allows.
     */
    public static FileType getFileType(String contentType) {
        // Without a content type, the content is compared as text.
        if (contentType == null) {
            return FileType.TEXT;
        }
        // Locale.ROOT keeps lowercasing independent of the server locale. The checks run in order,
        // so "application/xml+json" is JSON, and anything unmatched is TEXT.
        String normalized = contentType.toLowerCase(Locale.ROOT);
        if (normalized.contains("json")) {
            return FileType.JSON;
        }
        if (normalized.contains("xml") || normalized.contains("xsl") || normalized.contains("xsd") || normalized.contains("wsdl")) {
            return FileType.XML;
        }
        if (normalized.contains("zip") || normalized.contains("octet-stream") || normalized.contains("jar")) {
            return FileType.BINARY;
        }
        return FileType.TEXT;
    }
}
