package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

public class ContentConverterLoader {
}
