package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Name rules of the migration. PI repository objects are named "name|namespace|software component
 * version id".
 */
public final class MigrationUtils {

    private MigrationUtils() {
    }

    public static DesignObjectID buildDesignObjectId(TrackedObject trackedObject) {
        return buildDesignObjectId(trackedObject.getName());
    }

    public static DesignObjectID buildDesignObjectId(String designObjectName) {
        // Limit -1 keeps trailing empty parts. Missing namespace or software component version
        // parts become "" through part.
        String[] parts = designObjectName.split("\\|", -1);
        return new DesignObjectID(parts[0], part(parts, 1), part(parts, 2));
    }

    /**
     * "Party|Component" becomes "Party_Component"; an empty party is dropped, so "|Component"
     * becomes "Component".
     */
    public static String normalizeName(String name) {
        // A run of disallowed characters collapses to one underscore, and underscores at either
        // end are stripped. For example, "a b|c" becomes "a_b_c".
        return StringUtils.strip(name.replaceAll("[^a-zA-Z0-9_.-]+", "_"), "_");
    }

    /**
     * The part before the first "|", e.g. the interface name of "SI_Order|urn:ns".
     */
    public static String getFirstPartOfString(String value) {
        return StringUtils.substringBefore(value, "|");
    }

    /**
     * Archive program names are "path/to/Class.class|archive|class"; the class name is the last
     * path segment without extension.
     */
    public static String extractClassName(String archiveProgramName) {
        // Without a "|" the whole string is treated as the path.
        String programPath = archiveProgramName.split("\\|")[0];
        // The leading "/" makes a name without any slash return itself, e.g. "A.class" becomes
        // "A".
        String fileName = StringUtils.substringAfterLast("/" + programPath, "/");
        return StringUtils.substringBeforeLast(fileName, ".");
    }

    public static String buildGroovyFileNameFromArchiveProgramName(String archiveProgramName) {
        // The "$" of nested classes becomes "_", so "com/x/A$B.class|arc|c" yields "A_B.groovy".
        return String.format("%s.groovy", extractClassName(archiveProgramName).replace('$', '_'));
    }

    public static String buildGroovyScriptName(ESRObject functionLibrary) {
        return FileNameFormatter.formatStringForFileName(functionLibrary.getName());
    }

    /**
     * Imported archive names are "name|namespace|swcId"; the jar keeps the name.
     */
    public static String buildJarNameFromImportedArchiveName(String importedArchiveName) {
        String name = importedArchiveName.split("\\|")[0];
        // ".jar" is appended only when missing, so "lib.jar" and "lib" both give "lib.jar".
        return name.endsWith(".jar") ? name : name + ".jar";
    }

    public static String enrichKeyWithOperationMappingName(String key, String operationMappingName) {
        return String.format("%s|%s", key, operationMappingName);
    }

    private static String part(String[] parts, int index) {
        return parts.length > index ? parts[index] : "";
    }
}
