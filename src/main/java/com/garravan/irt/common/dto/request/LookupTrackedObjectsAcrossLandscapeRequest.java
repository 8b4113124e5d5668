/*
 * Built once through the builder and read through getters: group ids, a landscape id, and whether
 * only last objects are selected.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class LookupTrackedObjectsAcrossLandscapeRequest {

    private final List<String> trackedObjectGroupIds;
    private final String landscapeId;
    private final boolean doesSelectOnlyLastObjects;
}
