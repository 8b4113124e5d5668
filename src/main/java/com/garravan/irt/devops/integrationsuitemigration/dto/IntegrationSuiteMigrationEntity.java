/*
 * One overview row: the object type, the package name taken from the first source system, and an
 * ordered item list with migration systems first and then target systems. The list starts empty,
 * and the service adds to it through the getter.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * One object followed over the systems of the migration landscapes and then of the target
 * landscapes.
 */
@Getter
@RequiredArgsConstructor
public class IntegrationSuiteMigrationEntity implements Serializable {

    private final TrackedObjectType trackedObjectType;
    private final String packageName;
    /**
     * Final and created here rather than by the constructor, so it is never null; only its
     * contents change.
     */
    private final List<Item> items = new ArrayList<>();

    @Getter
    @AllArgsConstructor
    public static class Item implements Serializable {

        private final String landscapeItemId;
        private final String trackedObjectName;
        private final TrackedObject trackedObject;
        private final TestRunStatus lastResult;
        private final int testRunsCount;
    }
}
