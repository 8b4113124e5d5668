/*
 * Holds the search criteria for tags of one organization. They are made either with the public
 * constructor and setters or with builder(String), which starts the Lombok builder with the
 * organization id already set.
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
public class TagSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> tagIds;

    public TagSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private TagSearchCriteria(
        String organizationId,
        List<String> tagIds
    ) {
        super(organizationId);
        this.tagIds = tagIds;
    }

    /**
     * A later organizationId call on the returned builder still replaces the value given here.
     */
    public static TagSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
