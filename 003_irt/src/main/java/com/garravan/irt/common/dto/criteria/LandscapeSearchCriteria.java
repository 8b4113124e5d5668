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
    private boolean initAgentProperties;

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
        boolean initAgentProperties
    ) {
        super(organizationId);
        this.compositeLandscapeIds = compositeLandscapeIds;
        this.initAgentProperties = initAgentProperties;
    }

    public static LandscapeSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
