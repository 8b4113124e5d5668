/*
 * Search criteria for the landscapes of one organization, by composite or plain landscape ids,
 * binary and replication flags and source agent, plus a flag to load agent properties.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class LandscapeSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> compositeLandscapeIds;
    /**
     * Primitive, so it is false unless set.
     */
    private boolean initAgentProperties;
    private List<String> landscapeIds;
    // null: not filtered on.
    private Boolean binaryLandscape;
    /**
     * Boxed like binaryLandscape, so it may be left null.
     */
    private Boolean enableReplication;
    // The agent of the first (source) landscape item.
    private String sourceAgentId;

    public LandscapeSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private LandscapeSearchCriteria(
        String organizationId,
        List<String> compositeLandscapeIds,
        boolean initAgentProperties,
        List<String> landscapeIds,
        Boolean binaryLandscape,
        Boolean enableReplication,
        String sourceAgentId
    ) {
        super(organizationId);
        this.compositeLandscapeIds = compositeLandscapeIds;
        this.initAgentProperties = initAgentProperties;
        this.landscapeIds = landscapeIds;
        this.binaryLandscape = binaryLandscape;
        this.enableReplication = enableReplication;
        this.sourceAgentId = sourceAgentId;
    }

    /**
     * Returns the builder with the organization fixed; fields not given stay null, so
     * binaryLandscape, per its note, is then not filtered on.
     */
    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
