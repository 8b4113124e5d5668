/*
 * Reads the content converter library from the file path set in
 * irt.config.pi-to-cpi-content-converter-jar and returns its bytes. When the library is missing or
 * cannot be read, it adds a message to the migration log and returns null.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Loads the content converter library that goes with file content conversion scripts, from the
 * file named by irt.config.pi-to-cpi-content-converter-jar. Without it the scripts are added
 * alone and a warning says so.
 */
@Slf4j
@Component
public class ContentConverterLoader {

    /**
     * When the property is unset, the default after the colon makes this an empty string, not
     * null.
     */
    private final String contentConverterJarPath;

    public ContentConverterLoader(@Value("${irt.config.pi-to-cpi-content-converter-jar:}") String contentConverterJarPath) {
        this.contentConverterJarPath = contentConverterJarPath;
    }

    public byte[] loadContentConverterJar(MigrationLogData migrationLogData, String objectName) {
        // A blank setting becomes a null path, so an unset property and a missing file both go to
        // the same warning branch.
        Path jarPath = StringUtils.isBlank(contentConverterJarPath) ? null : Paths.get(contentConverterJarPath);
        // Files.isRegularFile is false for a directory as well as for a path that does not exist.
        if (jarPath == null || !Files.isRegularFile(jarPath)) {
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.WARNING, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "Content converter library is not configured, the file content conversion scripts are added without it", objectName
            );
            // Null means there is no library, here and in the read-error branch; only the log type
            // (WARNING or ERROR) tells the two cases apart.
            return null;
        }
        try {
            return Files.readAllBytes(jarPath);
        } catch (IOException ex) {
            // The stack trace goes only to the application log; the migration log gets just the
            // exception message.
            log.error("Can't read content converter library {}: ", jarPath, ex);
            MigrationLogger.addMessage(
                migrationLogData, MigrationLogType.ERROR, MigrationLogStage.INTEGRATION_OBJECT_CONVERSION,
                "Can't read content converter library: " + ex.getMessage(), objectName
            );
            return null;
        }
    }
}
