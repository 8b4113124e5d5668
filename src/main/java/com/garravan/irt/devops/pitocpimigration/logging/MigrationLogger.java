/*
 * Static helper that debug-logs each migration message and appends it to the given log data.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MigrationLogger {

    /**
     * Private constructor, so the class is used only through its static method.
     */
    private MigrationLogger() {
    }

    public static void addMessage(
        MigrationLogData migrationLogData,
        MigrationLogType type,
        MigrationLogStage stage,
        String message,
        String objectName
    ) {
        log.debug("[{}] {} ({}): {}", type, stage, objectName, message);
        migrationLogData.add(new MigrationLogData.Message(type, stage, message, objectName));
    }
}
