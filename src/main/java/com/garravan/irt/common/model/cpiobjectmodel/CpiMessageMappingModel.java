/*
 * Wraps a message mapping bundle whose main model is the .mmap entry. It can be renamed with its
 * function library references rewritten, and its metainfo.prop entry can be dropped; both
 * operations rebuild the zip bytes in place.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.util.List;

import lombok.ToString;

@ToString(callSuper = true)
public class CpiMessageMappingModel extends CpiObjectModel {

    private CpiMessageMappingModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiMessageMappingModel create(String technicalName, byte[] bundledModel) {
        return new CpiMessageMappingModel(technicalName, bundledModel);
    }

    @Override
    protected boolean isModelFile(String entryName) {
        // When several entries end in .mmap, getModelFileNameAndContent takes the first one in
        // name order.
        return entryName.endsWith(".mmap");
    }

    public void replacePartsOfCpiMessageMappingIfNeeds(
        String oldCpiMessageMappingId,
        String newCpiMessageMappingId,
        String newCpiMessageMappingName,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        replacePartsOfCpiObject(oldCpiMessageMappingId, newCpiMessageMappingId, newCpiMessageMappingName, referenceResourcesReplacementInfoList);
    }

    /**
     * Removes metainfo.prop from the bundle.
     */
    public void deleteMetaInfoFile() {
        // Matches by suffix, so every entry in any folder whose name ends with metainfo.prop is
        // removed.
        deleteEntries(entryName -> entryName.endsWith(METAINFO_FILE_NAME));
    }
}
