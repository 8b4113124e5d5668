package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.ToString;

/**
 * The content behind the URL of a URL document, stored as it was downloaded.
 */
@ToString(callSuper = true)
public class CpiUrlDocumentModel extends CpiObjectModel {

    private CpiUrlDocumentModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiUrlDocumentModel create(String technicalName, byte[] bundledModel) {
        return new CpiUrlDocumentModel(technicalName, bundledModel);
    }

    /**
     * Returns false because the downloaded content is kept as it came and is not read as a zip
     * bundle.
     */
    @Override
    protected boolean isArchive() {
        return false;
    }
}
