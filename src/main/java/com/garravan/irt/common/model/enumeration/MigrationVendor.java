package com.garravan.irt.common.model.enumeration;

import org.apache.commons.lang3.StringUtils;

public enum MigrationVendor {

    GARRAVAN,
    SAP;

    /**
     * The metainfo.prop of a migrated iFlow names the tool that produced it; null when the iFlow
     * was not migrated by a known tool.
     */
    public static MigrationVendor defineBasedOnMetainfoFile(String metainfoContent) {
        // Checked first, so content naming both tools gives GARRAVAN. Null content matches neither
        // and gives null.
        if (StringUtils.containsIgnoreCase(metainfoContent, "Garravan")) {
            return GARRAVAN;
        }
        if (StringUtils.containsIgnoreCase(metainfoContent, "MigrationTool")) {
            return SAP;
        }
        return null;
    }
}
