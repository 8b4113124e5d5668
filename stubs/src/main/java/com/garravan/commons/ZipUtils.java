// Stands in for ZipUtils of the maker's com.garravan.commons library (one-entry zip archives).
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static byte[] compress(byte[] content, String entryName) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(result)) {
            zip.putNextEntry(new ZipEntry(entryName));
            if (content != null) {
                zip.write(content);
            }
            zip.closeEntry();
        }
        return result.toByteArray();
    }

    // Returns the content of the first file entry of the archive.
    public static byte[] decompress(byte[] archive) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    return zip.readAllBytes();
                }
            }
        }
        throw new IOException("The archive holds no file entry");
    }
}
