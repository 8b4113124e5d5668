/*
 * Turns one imported archive into a single jar entry under the bundle's lib folder. The jar name
 * comes from the archive name. The shared registry is then asked for a shared archive of that
 * name, and any content it returns is stored in place of the given payload.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.pitocpimigration.sharedartifacts.SharedArtifactRegistry;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

/**
 * An imported archive becomes a jar in the iFlow's archives, or the shared archive of that name.
 */
public class ImportedArchiveConverter implements ResourceConverter {

    private final String importedArchiveName;
    private final byte[] payload;
    private final SharedArtifactRegistry sharedArtifactRegistry;

    public ImportedArchiveConverter(String importedArchiveName, byte[] payload, SharedArtifactRegistry sharedArtifactRegistry) {
        this.importedArchiveName = importedArchiveName;
        this.payload = payload;
        this.sharedArtifactRegistry = sharedArtifactRegistry;
    }

    @Override
    public ImportedArchiveConversionResult convert() {
        // For example, "commons|urn:ns|swc1" gives "commons.jar", and a name that already ends in
        // .jar is kept unchanged.
        String jarName = MigrationUtils.buildJarNameFromImportedArchiveName(importedArchiveName);
        // The call also records the jar as a processed resource. Null means no shared archive is
        // used, so the local payload is written.
        byte[] sharedJar = sharedArtifactRegistry.matchWithSharedArtifact(jarName, TrackedObjectType.ARCHIVE);
        ImportedArchiveConversionResult result = new ImportedArchiveConversionResult();
        result.getFiles().put(ResourceConversionResult.ARCHIVE_FOLDER + jarName, sharedJar != null ? sharedJar : payload);
        return result;
    }
}
