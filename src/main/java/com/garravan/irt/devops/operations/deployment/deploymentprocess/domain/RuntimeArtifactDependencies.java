package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.TrackedObject;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * For each selected object, the artifacts it needs running (all children) and the iflows that
 * use it (parents).
 */
public record RuntimeArtifactDependencies(
    Map<String, Set<TrackedObject>> allChildrenByTrackedObjectId,
    Map<String, Set<TrackedObject>> parentsByTrackedObjectId
) {

    /**
     * Both maps are empty and immutable. Every lookup returns null, which callers treat as no
     * dependencies.
     */
    public static RuntimeArtifactDependencies empty() {
        return new RuntimeArtifactDependencies(Collections.emptyMap(), Collections.emptyMap());
    }
}
