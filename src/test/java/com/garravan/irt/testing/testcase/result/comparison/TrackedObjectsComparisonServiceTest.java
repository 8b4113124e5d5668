/*
 * Compares XML payloads with TrackedObjectsComparisonService built around a real DiffHelper and
 * DiffUtilsComparisonService. The first test shows an ignored path and an item identification rule
 * removing the changed timestamp and the reordered items as differences, leaving one changed
 * quantity. The second test shows a missing old object reported as all-added lines, and an
 * IllegalArgumentException when both objects are null, even though payloads are given.
 */
package com.garravan.irt.testing.testcase.result.comparison;

import com.garravan.diff.core.DiffHelper;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.TrackedObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

class TrackedObjectsComparisonServiceTest {

    /**
     * The two payloads differ in three ways: Sent, the order of the items B and A, and item A's
     * Qty, 2 against 3.
     */
    private static final byte[] EXPECTED = xml("<Order><Id>1</Id><Sent>2024-01-01T10:00:00</Sent><Items>"
        + "<Item><Sku>B</Sku><Qty>1</Qty></Item><Item><Sku>A</Sku><Qty>2</Qty></Item></Items></Order>");
    private static final byte[] ACTUAL = xml("<Order><Id>1</Id><Sent>2024-02-02T11:30:00</Sent><Items>"
        + "<Item><Sku>A</Sku><Qty>3</Qty></Item><Item><Sku>B</Sku><Qty>1</Qty></Item></Items></Order>");

    // the stored objects, the licence and the iFlow simplification are not used for payloads
    private final TrackedObjectsComparisonService service = new TrackedObjectsComparisonService(
        null, null, new DiffHelper(), new DiffUtilsComparisonService(), null, null, null);

    @Test
    void reportsOnlyTheRealDifferenceOfTwoPayloads() {
        // Items are matched by their Sku child rather than by position; by position, B would be
        // paired with A.
        CollectionItemIdentificationRule itemsBySku = new CollectionItemIdentificationRule();
        itemsBySku.setItemPath("/Order/Items/Item");
        itemsBySku.setIdentifierPath("Sku");

        // "/Order/Sent" is ignored, so the two timestamps do not count as a difference.
        DiffReport report = service.compareAndBuildReport(EXPECTED, ACTUAL, FileType.XML, List.of("/Order/Sent"),
            new ComparisonParameters(), List.of(itemsBySku));

        assertThat(report.isDiffExists()).isTrue();
        // Each side has one changed line, the quantity of item A. The new side names it by the
        // element path without an index.
        assertThat(changed(report.getOldVersion())).extracting(DiffLine::getSourceLine).containsExactly("<Qty>2</Qty>");
        assertThat(changed(report.getNewVersion())).extracting(DiffLine::getSourceLine, DiffLine::getElementName)
            .containsExactly(tuple("<Qty>3</Qty>", "/Order/Items/Item/Qty"));

        // Identical payloads with no ignored paths, null parameters and no rules give no
        // difference.
        DiffReport sameReport = service.compareAndBuildReport(EXPECTED, EXPECTED, FileType.XML, List.of(), null, List.of());
        assertThat(sameReport.isDiffExists()).isFalse();
    }

    @Test
    void comparesACreatedObjectAndRefusesWhenBothObjectsAreMissing() {
        // The old object and old payload are null and the new ones are given, so every line of
        // ACTUAL is reported as added.
        DiffReport report = service.compareAndBuildReport(null, new TrackedObject(), null, ACTUAL, null, null,
            FileType.XML, null, null, null, false);
        assertThat(report.isDiffExists()).isTrue();
        assertThat(report.getOldVersion()).isEmpty();
        assertThat(report.getNewVersion()).isNotEmpty().allMatch(line -> line.getDiffType() == DiffType.ADDED);

        assertThatThrownBy(() -> service.compareAndBuildReport(null, null, EXPECTED, ACTUAL, null, null,
            FileType.XML, null, null, null, false))
            .isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Drops unchanged lines (DiffType.NONE), leaving only the differences.
     */
    private static List<DiffLine> changed(List<DiffLine> lines) {
        return lines.stream().filter(line -> line.getDiffType() != DiffType.NONE).toList();
    }

    private static byte[] xml(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
