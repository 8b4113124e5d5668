package com.garravan.irt.devops.transport.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The name an object has on one landscape item and whether it already exists there.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TransportConfigurationObjectMetadata implements Serializable {

    /**
     * Name of the object on one landscape item, which can differ from its name on the source item.
     */
    private String objectName;
    private String trackedObjectGroupId;
    private boolean exists;
}
