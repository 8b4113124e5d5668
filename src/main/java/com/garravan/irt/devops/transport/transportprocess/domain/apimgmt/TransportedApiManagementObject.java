/*
 * A transported object identified on the target by its API management object name. Its object type
 * is passed to and kept by the base class.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.apimgmt;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportedObject;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class TransportedApiManagementObject extends TransportedObject {

    private final String apiManagementObjectName;

    public TransportedApiManagementObject(String apiManagementObjectName, TrackedObjectType objectType) {
        super(objectType);
        this.apiManagementObjectName = apiManagementObjectName;
    }
}
