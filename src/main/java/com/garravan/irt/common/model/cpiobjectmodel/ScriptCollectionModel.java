/*
 * Wraps a script collection bundle whose whole zip is the model; renaming rewrites its manifest
 * name headers and .project without touching resource references.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.ToString;

@ToString(callSuper = true)
public class ScriptCollectionModel extends CpiObjectModel {

    private ScriptCollectionModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static ScriptCollectionModel create(String technicalName, byte[] bundledModel) {
        return new ScriptCollectionModel(technicalName, bundledModel);
    }

    @Override
    protected boolean isBundleTheModel() {
        return true;
    }

    public void replacePartsOfScriptCollectionIfNeeds(String oldScriptCollectionId, String newScriptCollectionId, String newScriptCollectionName) {
        // A null list keeps manifest references; the rename still goes through rewriteBundle,
        // which writes every entry into a new zip.
        replacePartsOfCpiObject(oldScriptCollectionId, newScriptCollectionId, newScriptCollectionName, null);
    }
}
