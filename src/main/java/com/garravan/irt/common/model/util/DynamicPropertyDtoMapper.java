/*
 * Converts the dynamic properties carried by XiMessageData into the program's own DynamicProperty
 * model, copying namespace, name and value one by one into a new list, through the single shared
 * INSTANCE. A null input list gives an empty, modifiable ArrayList instead of null.
 */
package com.garravan.irt.common.model.util;

import com.garravan.commons.xi.XiMessageData;
import com.garravan.irt.common.model.DynamicProperty;

import java.util.ArrayList;
import java.util.List;

public final class DynamicPropertyDtoMapper {

    public static final DynamicPropertyDtoMapper INSTANCE = new DynamicPropertyDtoMapper();

    private DynamicPropertyDtoMapper() {
    }

    public List<DynamicProperty> xiMessageDataDynamicPropertiesToDynamicProperties(List<XiMessageData.DynamicProperty> xiDynamicProperties) {
        List<DynamicProperty> dynamicProperties = new ArrayList<>();
        if (xiDynamicProperties == null) {
            return dynamicProperties;
        }
        // Input order is kept. A null element in the list would throw a NullPointerException at
        // its first getter.
        for (XiMessageData.DynamicProperty xiDynamicProperty : xiDynamicProperties) {
            DynamicProperty dynamicProperty = new DynamicProperty();
            dynamicProperty.setNamespace(xiDynamicProperty.getNamespace());
            dynamicProperty.setName(xiDynamicProperty.getName());
            dynamicProperty.setValue(xiDynamicProperty.getValue());
            dynamicProperties.add(dynamicProperty);
        }
        return dynamicProperties;
    }
}
