package com.garravan.irt.common.dto.cpiendpoint;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The objects that call an object through its inbound endpoints (sources) and the objects its
 * outbound endpoints call (targets).
 */
@Getter
public class CpiEndpointsLinkingData {

    /**
     * Both lists are final and start empty. There are no setters, so callers add to them through
     * the getters.
     */
    private final List<TrackedObjectWithCpiEndpoint> sourceTrackedObjects = new ArrayList<>();

    private final List<TrackedObjectWithCpiEndpoint> targetTrackedObjects = new ArrayList<>();

    @Getter
    @AllArgsConstructor
    public static class TrackedObjectWithCpiEndpoint {

        /**
         * Pairs the linked object with the endpoint the link goes through.
         */
        private final TrackedObject trackedObject;

        private final CpiEndpoint cpiEndpoint;
    }
}
