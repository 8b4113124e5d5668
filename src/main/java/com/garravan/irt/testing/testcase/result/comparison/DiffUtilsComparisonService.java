/*
 * Builds a unified text diff between two zip archives. Each archive is read into a sorted map from
 * non-directory entry name to UTF-8 text; the union of names is walked in order, and each file
 * whose lines differ adds its unified diff hunks with three context lines. Unchanged files add
 * nothing, so identical archives give an empty string.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.github.difflib.patch.Patch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.springframework.stereotype.Service;

/**
 * Line diff of two object versions stored as zip archives: one unified diff section per changed
 * file, in file name order. Files only in one archive are compared with an empty file.
 */
@Service
public class DiffUtilsComparisonService {

    private static final int CONTEXT_LINES = 3;

    public String buildUnifiedDiffBetweenTwoZipArchives(byte[] oldArchive, byte[] newArchive) throws IOException {
        Map<String, String> oldFiles = readTextEntries(oldArchive);
        Map<String, String> newFiles = readTextEntries(newArchive);
        // A sorted union of both name sets gives a stable output order and covers files found in
        // only one archive.
        TreeSet<String> fileNames = new TreeSet<>(oldFiles.keySet());
        fileNames.addAll(newFiles.keySet());

        StringBuilder result = new StringBuilder();
        for (String fileName : fileNames) {
            List<String> oldLines = toLines(oldFiles.get(fileName));
            List<String> newLines = toLines(newFiles.get(fileName));
            Patch<String> patch = DiffUtils.diff(oldLines, newLines);
            if (patch.getDeltas().isEmpty()) {
                continue;
            }
            // A file absent on one side is labelled /dev/null there, so a new file is diffed from
            // /dev/null to b/ plus its name.
            List<String> unifiedDiff = UnifiedDiffUtils.generateUnifiedDiff(
                oldFiles.containsKey(fileName) ? "a/" + fileName : "/dev/null",
                newFiles.containsKey(fileName) ? "b/" + fileName : "/dev/null",
                oldLines,
                patch,
                CONTEXT_LINES
            );
            unifiedDiff.forEach(line -> result.append(line).append('\n'));
        }
        return result.toString();
    }

    private static Map<String, String> readTextEntries(byte[] archive) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        // A null archive reads as empty, so every file of the other archive shows as wholly added
        // or removed.
        if (archive == null) {
            return entries;
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    // readAllBytes reads only the current entry; if two entries share a name, the
                    // later content replaces the earlier.
                    entries.put(entry.getName(), new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return entries;
    }

    private static List<String> toLines(String content) {
        // Null content, for a file absent on one side, becomes an empty list; lines() splits on
        // \n, \r and \r\n, so line endings never show up as differences.
        return content == null ? new ArrayList<>() : new ArrayList<>(content.lines().toList());
    }
}
