package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A Partner Directory entry to delete: pid and id for parameters, agency, scheme and id for
 * alternative partners.
 */
@Getter
@Setter
@ToString
public class PartnerDirectoryParameterKey {

    /**
     * The type decides which fields form the key: pid for parameters, agency and scheme for
     * alternative partners.
     */
    private TrackedObjectType type;

    private String id;

    private String pid;

    private String agency;

    private String scheme;
}
