/*
 * Carries one page request for tracked objects of one organization. It holds agent, registry type
 * and object type lists, three boxed flags that may stay null, a free-text query, a nested
 * TrackedObjectFilter, and the page size and skip count.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One page of the tracked objects list, as the UI pages it.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectPagePaginationSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> agentIds;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> trackedObjectTypes;
    private Boolean isDeleted;
    private Boolean isLastObjects;
    private Boolean isReleasedVersions;
    private String searchQuery;
    private Integer countOfObjectsOnPage;
    /**
     * Both counts are boxed Integers, so either may be null when not set.
     */
    private Integer countOfSkippedObjects;
    private TrackedObjectFilter trackedObjectFilter;

    public TrackedObjectPagePaginationSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
