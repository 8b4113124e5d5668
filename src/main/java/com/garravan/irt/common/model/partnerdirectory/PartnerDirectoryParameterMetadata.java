package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Identifies a Partner Directory entry to create or update: pid and id for parameters, agency,
 * scheme and id for alternative partners.
 */
@Getter
@Setter
@ToString
public class PartnerDirectoryParameterMetadata {

    /**
     * The parameter id, or the alternative partner id. Together with pid, or with agency and
     * scheme, it makes up the tracked object name.
     */
    private String id;

    private String pid;

    private TrackedObjectType type;

    private String agency;

    private String scheme;

    private String contentType;

    // Blob store entry holding the stored value of the source parameter.
    private String payloadId;

    private String agentId;
}
