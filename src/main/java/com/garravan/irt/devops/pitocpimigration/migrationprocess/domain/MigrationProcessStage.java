/*
 * Progress stages of a migration run, stored by name through MigrationProcessContext.setStage.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

public enum MigrationProcessStage {
    CONVERT_FROM_PI_OBJECT,
    UPLOAD_IFLOW,
    UPLOAD_PARTNER_DIRECTORY_OBJECTS,
    CREATE_B2B_OBJECTS,
    POST_SYNCHRONIZATION,
    MIGRATION_POST_PROCESSING,
    COMPLETED,
    FAILED
}
