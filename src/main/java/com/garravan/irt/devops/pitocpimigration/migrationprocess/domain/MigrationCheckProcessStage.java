/*
 * Progress stages of a migration check; COMPLETED and FAILED are the outcome values.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

public enum MigrationCheckProcessStage {
    COLLECT_DATA_AND_CONVERT_RESOURCES,
    CONVERT_FROM_PI_OBJECT,
    COMPLETED,
    FAILED
}
