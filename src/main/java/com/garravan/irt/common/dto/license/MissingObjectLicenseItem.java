package com.garravan.irt.common.dto.license;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An object that lacks a licence, and which licences (testing, DevOps, migration) it needs. An
 * object is identified by its name and the system it lives on.
 */
@Getter
@Setter
@ToString(exclude = "dependentTrackedObjects")
@EqualsAndHashCode(of = {"objectName", "systemId"})
public class MissingObjectLicenseItem {

    // Equality and hash code use only objectName and systemId. Two items for the same object with
    // different licence flags are therefore equal, and a Set keeps the first.
    private String trackedObjectId;
    private String objectName;
    private String displayedName;
    private String systemId;
    private TrackedObjectType objectType;
    private boolean testing;
    private boolean devOps;
    private boolean migration;
    private boolean scenarioObjectRequested;

    // The requested objects that need this one to be licensed.
    private List<TrackedObject> dependentTrackedObjects = new ArrayList<>();

    // Gives the same identity that equals uses, as a record, so it can serve as a map key.
    public static MissingObjectLicenseItemKey buildKey(MissingObjectLicenseItem missingObjectLicenseItem) {
        return new MissingObjectLicenseItemKey(missingObjectLicenseItem.getObjectName(), missingObjectLicenseItem.getSystemId());
    }

    public record MissingObjectLicenseItemKey(String objectName, String systemId) {
    }
}
