/*
 * Severity of a migration log message, declared in order from INFO up to ERROR.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

public enum MigrationLogType {
    INFO,
    WARNING,
    MANUAL_ACTION_REQUIRED,
    ERROR
}
