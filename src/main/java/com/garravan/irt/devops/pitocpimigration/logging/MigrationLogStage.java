package com.garravan.irt.devops.pitocpimigration.logging;

/**
 * The migration step a log message comes from.
 */
public enum MigrationLogStage {
    /**
     * Stages are printed by name in the debug log, so renaming a constant changes the log output.
     */
    QUERY_SOFTWARE_VERSION_COMPONENTS_MAP,
    CHANNEL_MAPPING_PROCESSING,
    INTEGRATION_OBJECT_CONVERSION,
    LOCAL_PROCESSES_CREATION,
    MESSAGE_MAPPING_CONVERSION,
    FUNCTION_LIBRARIES_HANDLING,
    JAVA_PROGRAM_HANDLING,
    SHARED_ARTIFACTS_HANDLING,
    TAGGING_RULES
}
