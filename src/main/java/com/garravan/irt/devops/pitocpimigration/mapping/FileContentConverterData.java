package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Scripts that do the file content conversion of PI channels in the iFlow, and the converter
 * library they use.
 */
@Getter
@Setter
public class FileContentConverterData {

    public static final String CONTENT_CONVERTER_JAR_NAME = "GarravanContentConverter.jar";

    /**
     * Final, so there is no setter; scripts are added to this list.
     */
    private final List<GroovyScriptData> groovyScriptDataList = new ArrayList<>();

    /**
     * Null until it is set.
     */
    private byte[] contentConverterJar;

    /**
     * Instance getter for a constant, so the jar name is read like the other properties.
     */
    public String getContentConverterJarName() {
        return CONTENT_CONVERTER_JAR_NAME;
    }

    @Getter
    @AllArgsConstructor
    public static class GroovyScriptData {

        private final String fileName;

        private final String content;
    }
}
