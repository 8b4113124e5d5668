package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ImportedArchiveConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An imported archive is kept by its name and raw bytes. migrationLogData is not passed to its
 * converter.
 */
@Getter
@AllArgsConstructor
public class ImportedArchiveInputData extends ResourceConversionInputData {

    private final ImportedArchiveMetadata importedArchiveMetadata;

    private final byte[] payload;

    @Override
    public ResourceConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry) {
        return new ImportedArchiveConverter(importedArchiveMetadata.getName(), payload, sharedArtifactRegistry);
    }

    @Getter
    @AllArgsConstructor
    public static class ImportedArchiveMetadata implements Serializable {

        private final String name;
    }
}
