package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A security content artifact (credentials, secure parameter, key) that an iFlow refers to by
 * name.
 */
@Getter
@Setter
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class SecurityContentReference implements Serializable {

    private TrackedObjectType type;

    private String name;

    /**
     * For display. Name "x" with a null type gives "x (unknown type)". Equality uses both type and
     * name.
     */
    @Override
    public String toString() {
        return String.format("%s (%s)", name, type != null ? type.getTitle() : "unknown type");
    }
}
