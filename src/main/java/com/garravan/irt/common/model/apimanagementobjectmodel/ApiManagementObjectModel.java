package com.garravan.irt.common.model.apimanagementobjectmodel;

import lombok.Getter;
import lombok.ToString;

/**
 * An API Management object as downloaded from the system: its name and the archive holding it.
 */
@Getter
@ToString(of = "name")
public abstract class ApiManagementObjectModel {

    private final String name;

    /**
     * The array is stored and returned as given, not copied. toString leaves it out.
     */
    private final byte[] bundledModel;

    protected ApiManagementObjectModel(String name, byte[] bundledModel) {
        this.name = name;
        this.bundledModel = bundledModel;
    }
}
