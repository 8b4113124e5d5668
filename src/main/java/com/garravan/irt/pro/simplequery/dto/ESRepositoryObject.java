package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;

/**
 * An object of the Enterprise Services Repository, identified by name and namespace within its
 * software component version.
 */
@Getter
@Setter
public class ESRepositoryObject extends ProObject {

    private String name;
    private String nameSpace;

    // The on-demand route hands a used SAP object to the synchronization of its registry.
    public RegistryType getRegistryType() {
        // Computed from the object type on every call rather than stored, so changing the type
        // also changes the registry.
        return TrackedObjectType.getRegistryTypeByObjectType(getObjectType());
    }
}
