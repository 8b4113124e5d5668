/*
 * An immutable request built with the Lombok builder. The three Builder.Default flags are true
 * unless the builder sets them, while initRelatedObjectInfo is false unless set.
 */
package com.garravan.irt.devops.transport.dto.request;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Which transport configuration to build and how: a loaded landscape may be given instead of its
 * id.
 */
@Getter
@Builder
@ToString
public class GetCurrentTransportConfigurationRequest {

    private final String organizationId;

    private final String landscapeId;

    /**
     * Left out of toString, so the landscape object does not appear in the request's text.
     */
    @ToString.Exclude
    private final Landscape landscape;

    private final String trackedObjectId;

    private final TrackedObjectType trackedObjectType;

    @Builder.Default
    private final boolean replacePasswordsWithStub = true;

    @Builder.Default
    private final boolean checkValidationErrors = true;

    @Builder.Default
    private final boolean addLinksToValidationErrors = true;

    private final boolean initRelatedObjectInfo;

    /**
     * A given landscape wins: when both are set and differ, the landscape's own id is used.
     */
    public String resolveLandscapeId() {
        return landscape != null ? landscape.getId() : landscapeId;
    }
}
