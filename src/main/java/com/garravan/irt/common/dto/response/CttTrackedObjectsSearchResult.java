/*
 * One page of tracked objects, plus the page count and total object count.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.Data;

@Data
public class CttTrackedObjectsSearchResult {

    private List<TrackedObject> trackedObjects;
    private int countOfPages;
    private int totalCountOfObjects;
}
