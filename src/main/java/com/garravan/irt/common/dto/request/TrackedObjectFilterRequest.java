/*
 * Holds the tracked objects list filter fields as the UI sends them and builds from them a
 * TrackedObjectFilter scoped to an organization. Every field maps one to one onto the filter's
 * setter of the same name; only the sort list gets special handling.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * The filter fields of the tracked objects list as the UI sends them.
 */
@Data
public class TrackedObjectFilterRequest {

    private String name;
    private String displayedName;
    private String swcName;
    private String version;
    private String changeBy;
    private Date fromLastChangeDate;
    private Date toLastChangeDate;
    private List<RegistryType> registryTypes;
    private List<TrackedObjectType> trackedObjectTypes;
    private List<SortEntity> sortEntities;

    public TrackedObjectFilter toTrackedObjectFilter(String organizationId) {
        // The organization id reaches the filter only through this constructor argument; no
        // request field can set it.
        TrackedObjectFilter trackedObjectFilter = new TrackedObjectFilter(organizationId);
        trackedObjectFilter.setName(name);
        trackedObjectFilter.setDisplayedName(displayedName);
        trackedObjectFilter.setSwcName(swcName);
        trackedObjectFilter.setVersion(version);
        trackedObjectFilter.setChangeBy(changeBy);
        trackedObjectFilter.setFromLastChangeDate(fromLastChangeDate);
        trackedObjectFilter.setToLastChangeDate(toLastChangeDate);
        trackedObjectFilter.setRegistryTypes(registryTypes);
        trackedObjectFilter.setTrackedObjectTypes(trackedObjectTypes);
        // A null sort list becomes an empty list; otherwise the filter gets a new ArrayList
        // holding the same entries, so the filter and this request never share one sort list
        // instance.
        trackedObjectFilter.setSortEntities(sortEntities == null ? new ArrayList<>() : new ArrayList<>(sortEntities));
        return trackedObjectFilter;
    }
}
