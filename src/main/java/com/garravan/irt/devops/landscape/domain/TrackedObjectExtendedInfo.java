package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An object's name on one system of a composite landscape, with the object there if it exists.
 */
@Getter
@AllArgsConstructor
public class TrackedObjectExtendedInfo {

    private final TrackedObjectShortInfo trackedObjectShortInfo;

    /**
     * Null when no object exists under this name on that system.
     */
    private final TrackedObject trackedObject;
}
