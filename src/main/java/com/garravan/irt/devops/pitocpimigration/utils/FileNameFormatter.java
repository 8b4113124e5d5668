package com.garravan.irt.devops.pitocpimigration.utils;

public final class FileNameFormatter {

    private FileNameFormatter() {
    }

    /**
     * Object names such as "Name|urn:namespace|swcId" become safe file names:
     * "Name_urn_namespace_swcId".
     */
    public static String formatStringForFileName(String value) {
        // Each disallowed character becomes its own underscore without collapsing, so "a::b"
        // becomes "a__b".
        return value.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
