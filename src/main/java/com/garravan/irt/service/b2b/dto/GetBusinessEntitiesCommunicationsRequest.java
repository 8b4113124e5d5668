package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Filters for reading business entities with their communications. This class checks none of the
 * fields.
 */
@Getter
@Setter
@ToString
public class GetBusinessEntitiesCommunicationsRequest {

    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String businessEntityId;
    private String parentCompanyId;
}
