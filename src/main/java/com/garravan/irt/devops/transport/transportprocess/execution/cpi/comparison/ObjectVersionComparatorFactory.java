/*
 * Hands out the comparator for a tracked object type and holds the dotted version-number
 * comparison that both the tracked-object comparator and the public string comparator use. Dates
 * that are null sort first, and blank version strings count as older than any other version.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.comparison;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * How two versions of an object compare: design-time artifacts by their version number, other
 * objects by the time they were last changed.
 */
@Component
public class ObjectVersionComparatorFactory {

    /**
     * Public so validators can apply the same rule to plain version strings.
     */
    public static final Comparator<String> VERSION_NUMBER_COMPARATOR = ObjectVersionComparatorFactory::compareVersionNumbers;

    /**
     * A null last change date sorts before any date, so such an object counts as the oldest.
     */
    private static final Comparator<TrackedObject> LAST_CHANGE_DATE_COMPARATOR =
        Comparator.comparing(TrackedObject::getLastChangeDate, Comparator.nullsFirst(Comparator.naturalOrder()));

    private static final Comparator<TrackedObject> VERSION_COMPARATOR =
        (first, second) -> compareVersionNumbers(first.getVersion(), second.getVersion());

    public Comparator<TrackedObject> getComparator(TrackedObjectType objectType) {
        // Runtime artifact types and packages compare by version number; every other type compares
        // by last change date.
        return TrackedObjectType.getCpiRuntimeArtifactTypes().contains(objectType) || TrackedObjectType.PACKAGE.equals(objectType)
            ? VERSION_COMPARATOR
            : LAST_CHANGE_DATE_COMPARATOR;
    }

    /**
     * Equal strings, including two nulls, give 0, and a blank side is older. Otherwise parts split
     * on dots are compared in turn, and a missing part counts as "0". Example: "1.0.10" against
     * "1.0.9" compares 10 with 9 as numbers and gives a positive result. "1.2" against "1.2.0"
     * gives 0. A part that is not numeric compares as text, so "10" against "9a" gives a negative
     * result.
     */
    static int compareVersionNumbers(String first, String second) {
        if (StringUtils.equals(first, second)) {
            return 0;
        }
        if (StringUtils.isBlank(first)) {
            return -1;
        }
        if (StringUtils.isBlank(second)) {
            return 1;
        }
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        for (int index = 0; index < Math.max(firstParts.length, secondParts.length); index++) {
            String firstPart = index < firstParts.length ? firstParts[index] : "0";
            String secondPart = index < secondParts.length ? secondParts[index] : "0";
            int result = StringUtils.isNumeric(firstPart) && StringUtils.isNumeric(secondPart)
                ? Long.compare(Long.parseLong(firstPart), Long.parseLong(secondPart))
                : firstPart.compareTo(secondPart);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
