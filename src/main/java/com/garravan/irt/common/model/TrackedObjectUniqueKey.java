package com.garravan.irt.common.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Guards against two tracked object groups for the same external object: one row per agent,
 * external id and software component.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectUniqueKey {

    /**
     * There is no equals/hashCode here, so two keys with the same values are still different
     * objects in sets and maps.
     */
    private String agentId;

    private String externalId;

    private String swcId;

    private String groupId;

    private String organizationId;
}
