/*
 * Wraps a value mapping bundle whose main model is the entry ending in value_mapping.xml, and
 * renames it through the base class without changing resource references.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import lombok.ToString;

@ToString(callSuper = true)
public class ValueMappingModel extends CpiObjectModel {

    private ValueMappingModel(String technicalName, byte[] bundledModel) {
        super(technicalName, bundledModel);
    }

    public static ValueMappingModel create(String technicalName, byte[] bundledModel) {
        return new ValueMappingModel(technicalName, bundledModel);
    }

    @Override
    protected boolean isModelFile(String entryName) {
        // Suffix match, so "x_value_mapping.xml" also counts; the first match in name order is
        // used.
        return entryName.endsWith("value_mapping.xml");
    }

    public void replacePartsOfValueMappingIfNeeds(String oldValueMappingId, String newValueMappingId, String newValueMappingName) {
        replacePartsOfCpiObject(oldValueMappingId, newValueMappingId, newValueMappingName, null);
    }
}
