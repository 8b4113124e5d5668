// Stands in for CpiArtifactType of the maker's Cloud Integration client library: the design-time artifact kinds of a package.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum CpiArtifactType {
    INTEGRATION_FLOW("CPI_IFLOW"),
    VALUE_MAPPING("VALUE_MAPPING"),
    MESSAGE_MAPPING("CPI_MESSAGE_MAPPING"),
    SCRIPT_COLLECTION("SCRIPT_COLLECTION"),
    FUNCTION_LIBRARIES("CPI_FUNCTION_LIBRARIES"),
    IMPORTED_ARCHIVES("CPI_IMPORTED_ARCHIVES");

    private final String trackedObjectType;

    public static CpiArtifactType fromTrackedObjectType(String trackedObjectType) {
        return Arrays.stream(values())
            .filter(type -> type.trackedObjectType.equals(trackedObjectType))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("No Cloud Integration artifact type for " + trackedObjectType));
    }
}
