package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tracked object version reduced to its id and the ids it refers to, enough to delete it with
 * everything that hangs on it.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TrackedObjectProjectionWithAllForeignKeys {

    private String id;

    private String organizationId;

    private String agentId;

    private TrackedObjectType objectType;

    private String groupId;

    /**
     * previousVersionId and nextVersionId link neighbouring versions of the same object. They are
     * kept as plain ids, not loaded entities.
     */
    private String previousVersionId;

    private String nextVersionId;

    private String payloadId;

    private String internalPayloadId;
}
