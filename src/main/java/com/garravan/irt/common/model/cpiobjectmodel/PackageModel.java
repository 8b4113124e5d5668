package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.ToString;

/**
 * The package metadata as the tenant returns it (XML); it is not a zip bundle.
 */
@ToString(callSuper = true)
public class PackageModel extends CpiObjectModel {

    private PackageModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static PackageModel create(String technicalName, byte[] bundledModel) {
        return new PackageModel(technicalName, bundledModel);
    }

    /**
     * Returns false, so the XML metadata is handled as one document and not opened as a zip.
     */
    @Override
    protected boolean isArchive() {
        return false;
    }
}
