package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Sent to the UI with an ObjectLicenseException, so the user can request the missing licences.
 */
@Getter
@AllArgsConstructor
public class MissingObjectLicenseData {

    /**
     * Holds one item per missing object, and each item names the requested objects that depend on
     * it.
     */
    private final List<MissingObjectLicenseItem> missingObjectLicenseItems;

    // Objects asked for directly that are not linked to any licensable object.
    private final List<TrackedObject> notLinkedRequestedObjects;
}
