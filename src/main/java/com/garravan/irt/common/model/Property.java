package com.garravan.irt.common.model;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A setting of an organization; settings whose names start with "pwd" hold encrypted secrets.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"organizationId", "name"})
public class Property extends AbstractEntity {

    public static final String PASSWORD_PROPERTY_PREFIX = "pwd";

    private String organizationId;

    private String name;

    private String value;

    public Property(String organizationId, String name, String value) {
        this.organizationId = organizationId;
        this.name = name;
        this.value = value;
    }

    public static Property create(String organizationId, String name, String value) {
        return new Property(organizationId, name, value);
    }

    /**
     * Secrets never leave the service: a set password is replaced by the stub that is also
     * accepted back as "unchanged".
     */
    public static void replacePasswordPropertyByStub(Property property) {
        // The "pwd" prefix check is case-sensitive. A null name or a blank value is left
        // unchanged, so an unset password stays empty instead of showing the stub.
        if (property != null && StringUtils.startsWith(property.getName(), PASSWORD_PROPERTY_PREFIX) && StringUtils.isNotBlank(property.getValue())) {
            property.setValue(Agent.PWD_STUB);
        }
    }

    // A null list is ignored and null entries are skipped. The given objects are changed in place.
    public static void replacePasswordPropertiesByStub(List<Property> properties) {
        if (properties == null) {
            return;
        }
        for (Property property : properties) {
            replacePasswordPropertyByStub(property);
        }
    }
}
