package com.garravan.irt.devops.pitocpimigration.model.datapreparation;

import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.resourceconversion.ResourceConverter;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;

import java.io.Serializable;

/**
 * The PI data one resource is converted from; it is kept in the conversion archive, so the
 * migration converts again what the check showed.
 */
public abstract class ResourceConversionInputData implements Serializable {

    /**
     * Each subclass builds its converter only from its own stored fields. Subclasses and every
     * field they keep must stay Serializable to be written to the archive.
     */
    public abstract ResourceConverter toResourceConverter(MigrationLogData migrationLogData, SharedArtifactRegistry sharedArtifactRegistry);
}
