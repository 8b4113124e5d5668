/*
 * Tags the files of a converted imported archive as IMPORTED_ARCHIVE.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

public class ImportedArchiveConversionResult extends ResourceConversionResult {

    @Override
    public ResourceType getType() {
        return ResourceType.IMPORTED_ARCHIVE;
    }
}
