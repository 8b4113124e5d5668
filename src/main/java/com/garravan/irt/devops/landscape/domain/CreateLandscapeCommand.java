package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.event.AbstractEvent;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Everything prepared for the creation of one landscape; the caller persists it and sends the
 * events.
 */
@Getter
@Builder
@ToString
public class CreateLandscapeCommand {

    /**
     * This landscape already has its items and serialized additional data.
     */
    private final Landscape landscapeToCreate;

    @Builder.Default
    private final List<TrackedObjectNameMappingGroup> objectNameMappingGroupsToCreate = new ArrayList<>();

    /**
     * Left unset, this defaults to an empty list. LandscapeManager sets it to an immutable
     * singleton list.
     */
    @Builder.Default
    private final List<AbstractEvent> eventsToSend = new ArrayList<>();
}
