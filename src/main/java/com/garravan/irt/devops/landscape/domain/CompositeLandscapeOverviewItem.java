package com.garravan.irt.devops.landscape.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One object of a composite landscape: its state on the first source system, then on the target
 * of each landscape in order.
 */
@Getter
@RequiredArgsConstructor
public class CompositeLandscapeOverviewItem {

    /**
     * Set from the source object's SWC name, so it is null when that object was not loaded.
     */
    private final String packageName;

    private final List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList = new ArrayList<>();
}
