package com.garravan.irt.util;

import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;

import java.util.List;

/**
 * Turns the changed lines of a diff report into the readable difference lines of a report: a
 * header line per change ("Created ...", "Deleted ...", "Change ...") followed by the source line.
 */
public final class ExcelReportBuilderUtils {

    private ExcelReportBuilderUtils() {
    }

    /**
     * Fills the caller's lists in place; a null report leaves both unchanged.
     */
    public static void fillDifferences(List<String> oldVersionDifferences, List<String> newVersionDifferences, DiffReport diffReport) {
        if (diffReport == null) {
            return;
        }
        addDifferences(oldVersionDifferences, diffReport.getOldVersion());
        addDifferences(newVersionDifferences, diffReport.getNewVersion());
    }

    private static void addDifferences(List<String> differences, List<DiffLine> diffLines) {
        if (diffLines == null) {
            return;
        }
        for (DiffLine diffLine : diffLines) {
            // Unchanged or untyped lines add nothing, so each changed line adds exactly two
            // entries.
            if (diffLine.getDiffType() == null || DiffType.NONE.equals(diffLine.getDiffType())) {
                continue;
            }
            String action = switch (diffLine.getDiffType()) {
                case ADDED -> "Created";
                case DELETED -> "Deleted";
                default -> "Change";
            };
            String element = diffLine.getElementName() != null ? " " + diffLine.getElementName() : "";
            differences.add(String.format("%s%s on line %d", action, element, diffLine.getLineNumber()));
            differences.add(diffLine.getSourceLine());
        }
    }
}
