package com.garravan.irt.common.model.ctt;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Latest tracked object versions of one agent that share external id and SWC id but belong to
 * several groups.
 */
@Getter
@Setter
@ToString
public class TrackedObjectDuplicate {

    private String agentId;

    private String externalId;

    private String swcId;

    /**
     * Number of groups found for this agent, external id and SWC id.
     */
    private int countOfGroups;
}
