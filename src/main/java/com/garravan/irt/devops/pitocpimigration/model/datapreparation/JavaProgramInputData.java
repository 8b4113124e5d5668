package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.JavaProgramConverter;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import lombok.Getter;
import lombok.Setter;

/**
 * Both fields stay null until they are set, and they are passed to the converter as they are.
 * migrationLogData is not used.
 */
@Getter
@Setter
public class JavaProgramInputData extends ResourceConversionInputData {

    private String archiveProgramName;

    private byte[] archiveProgramPayload;

    @Override
    public ResourceConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry) {
        return new JavaProgramConverter(archiveProgramName, archiveProgramPayload, sharedArtifactRegistry);
    }
}
