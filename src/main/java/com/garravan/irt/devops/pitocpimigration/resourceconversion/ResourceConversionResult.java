package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

/**
 * Files that a converted resource adds to the iFlow bundle, by their path in the bundle.
 */
@Getter
public abstract class ResourceConversionResult {

    public static final String MAPPING_FOLDER = "src/main/resources/mapping/";
    public static final String SCRIPT_FOLDER = "src/main/resources/script/";
    public static final String ARCHIVE_FOLDER = "src/main/resources/lib/";
    public static final String SCHEMA_FOLDER = "src/main/resources/xsd/";
    public static final String WSDL_FOLDER = "src/main/resources/wsdl/";

    private final Map<String, byte[]> files = new LinkedHashMap<>();

    public abstract ResourceType getType();
}
