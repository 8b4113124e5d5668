package com.garravan.irt.common.model.cpiobjectmodel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A referenced resource (script collection, message mapping, function libraries) whose technical
 * name changes; resourceType is the lower-case type name used in bundle references.
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ReferenceResourcesReplacementInfo implements Serializable {

    /**
     * Built either by the builder or the no-argument constructor, so any field may be null when
     * not set.
     */
    private String resourceType;

    private String oldTechnicalName;

    private String newTechnicalName;
}
