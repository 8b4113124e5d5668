package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Data;

/**
 * An object referenced by a PI transport (CTS or file transport) as the PI system reports it:
 * object id, version id and software component version id.
 */
@Data
public class XiReferenceMetadata implements Serializable {

    /**
     * Stored inside TransportItem additional data, so renaming a field changes what stored JSON
     * reads back.
     */
    private String agentId;

    private TrackedObjectType trackedObjectType;

    private String objectId;

    private String versionId;

    private String swcId;
}
