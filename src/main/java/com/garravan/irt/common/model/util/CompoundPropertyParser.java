/*
 * Converts dynamic properties to and from one string in which each entry is name, NAME_END,
 * namespace, NAMESPACE_END, value, with entries joined by ENTRY_SEPARATOR.
 */
package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.DynamicProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Dynamic configuration of a PI message in its compact text form: one
 * "name#endKN#namespace#endK#value" entry per property, entries joined by ";", the form in which
 * users upload dynamic configuration files.
 */
public final class CompoundPropertyParser {

    public static final String NAME_END = "#endKN#";
    public static final String NAMESPACE_END = "#endK#";
    public static final String ENTRY_SEPARATOR = ";";

    private CompoundPropertyParser() {
    }

    public static String compressDynamicProperties(List<DynamicProperty> dynamicProperties) {
        // A null value is written as an empty string. For example, name "a", namespace "n" and
        // value "v" give "a#endKN#n#endK#v".
        return dynamicProperties.stream()
            .map(property -> property.getName() + NAME_END + property.getNamespace() + NAMESPACE_END + StringUtils.defaultString(property.getValue()))
            .collect(Collectors.joining(ENTRY_SEPARATOR));
    }

    public static List<DynamicProperty> decompressDynamicProperties(String compressedDynamicProperties) {
        List<DynamicProperty> dynamicProperties = new ArrayList<>();
        // A null input gives an empty list, and StringUtils.split drops empty tokens, so ";;"
        // yields no entries.
        for (String entry : StringUtils.split(StringUtils.defaultString(compressedDynamicProperties), ENTRY_SEPARATOR)) {
            DynamicProperty property = new DynamicProperty();
            property.setName(StringUtils.substringBefore(entry, NAME_END));
            // substringBetween returns null when either marker is missing, which leaves the
            // namespace null.
            property.setNamespace(StringUtils.substringBetween(entry, NAME_END, NAMESPACE_END));
            // If NAMESPACE_END is absent, substringAfter returns an empty string, so the value
            // becomes "".
            property.setValue(StringUtils.substringAfter(entry, NAMESPACE_END));
            dynamicProperties.add(property);
        }
        return dynamicProperties;
    }
}
