package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

public abstract class AbstractMigrationService {
}
