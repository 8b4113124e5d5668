/*
 * Wraps a function libraries bundle whose whole zip is the model, and renames it through the base
 * class rewrite. The rewrite changes the manifest name headers, the .project entry and the
 * references, and then sets the new technical name.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import java.util.List;

import lombok.ToString;

@ToString(callSuper = true)
public class CpiFunctionLibrariesModel extends CpiObjectModel {

    private CpiFunctionLibrariesModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static CpiFunctionLibrariesModel create(String technicalName, byte[] bundledModel) {
        return new CpiFunctionLibrariesModel(technicalName, bundledModel);
    }

    @Override
    protected boolean isBundleTheModel() {
        return true;
    }

    public void replacePartsOfFunctionLibrariesIfNeeds(
        String oldFunctionLibrariesId,
        String newFunctionLibrariesId,
        String newFunctionLibrariesName,
        List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList
    ) {
        // Passes the reference list along, so manifest attributes and the function library
        // references in .mmap entries are updated in the same rewrite.
        replacePartsOfCpiObject(oldFunctionLibrariesId, newFunctionLibrariesId, newFunctionLibrariesName, referenceResourcesReplacementInfoList);
    }
}
