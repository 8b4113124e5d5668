/*
 * Wraps an imported archives bundle whose whole zip is the model; renaming changes only the
 * technical and displayed names in the manifest and in .project.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.ToString;

@ToString(callSuper = true)
public class CpiImportedArchivesModel extends CpiObjectModel {

    private CpiImportedArchivesModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiImportedArchivesModel create(String technicalName, byte[] bundledModel) {
        return new CpiImportedArchivesModel(technicalName, bundledModel);
    }

    @Override
    protected boolean isBundleTheModel() {
        return true;
    }

    public void replacePartsOfImportedArchivesIfNeeds(String oldImportedArchivesId, String newImportedArchivesId, String newImportedArchivesName) {
        // With a null list, manifest references are left as they are, and .mmap entries come back
        // unchanged because no function library rename is found.
        replacePartsOfCpiObject(oldImportedArchivesId, newImportedArchivesId, newImportedArchivesName, null);
    }
}
