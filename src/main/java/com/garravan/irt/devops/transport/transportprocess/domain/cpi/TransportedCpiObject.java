/*
 * A transported integration object identified by its technical name and, for packaged artifacts,
 * by its package's technical name. The object type is kept by the base class.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.cpi;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TransportedCpiObject extends TransportedObject {

    private final String technicalName;

    private final String packageTechnicalName;

    /**
     * Objects outside packages (partner directory, security content, TPM objects).
     */
    public TransportedCpiObject(String technicalName, TrackedObjectType objectType) {
        // Delegates with a null package name, so packageTechnicalName is null for these objects.
        this(technicalName, null, objectType);
    }

    public TransportedCpiObject(String technicalName, String packageTechnicalName, TrackedObjectType objectType) {
        super(objectType);
        this.technicalName = technicalName;
        this.packageTechnicalName = packageTechnicalName;
    }
}
