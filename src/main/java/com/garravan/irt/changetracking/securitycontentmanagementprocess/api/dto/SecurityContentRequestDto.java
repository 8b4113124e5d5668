package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.Data;

/**
 * Common part of a security content request; the object type tells which subtype carries the
 * content.
 */
@Data
public class SecurityContentRequestDto implements Serializable {

    private String name;
    private TrackedObjectType objectType;
    private Operation operation;

    public enum Operation {
        CREATE,
        UPDATE,
        DELETE
    }
}
