package com.garravan.irt.devops.pitocpimigration.model.mapping;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A function library already in Cloud Integration that replaces a PI function library.
 */
@Getter
@Setter
public class CpiFunctionLibraryEntity implements Serializable {

    private String oid;

    private String functionLibrariesOid;

    private String cpiPackageName;

    private String name;

    private String namespace;

    private byte[] payload;

    /**
     * CPI function libraries are tracked as "name|namespace".
     */
    public void parseName(String trackedObjectName) {
        String[] parts = trackedObjectName.split("\\|", -1);
        this.name = parts[0];
        this.namespace = parts.length > 1 ? parts[1] : "";
    }
}
