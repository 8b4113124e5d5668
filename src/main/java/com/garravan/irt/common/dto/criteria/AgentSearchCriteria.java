/*
 * Search criteria for the agents of one organization, by agent ids, system ids, host and
 * platforms; created either with the public constructor and setters or with builder(String).
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Platform;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AgentSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;
    private List<String> agentSystemIds;
    private String host;
    private List<Platform> platforms;

    /**
     * Leaves every filter null; fill them in through the setters.
     */
    public AgentSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private AgentSearchCriteria(
        String organizationId,
        List<String> agentIds,
        List<String> agentSystemIds,
        String host,
        List<Platform> platforms
    ) {
        super(organizationId);
        this.agentIds = agentIds;
        this.agentSystemIds = agentSystemIds;
        this.host = host;
        this.platforms = platforms;
    }

    /**
     * Returns the builder with the organization already set; the other fields stay null unless
     * given.
     */
    public static AgentSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
