package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The name an object has (or will have) on one landscape item, linked to its tracked object group
 * once the object exists there.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectNameMapping extends AbstractEntity {

    private String landscapeItemId;

    private TrackedObjectType objectType;

    private String objectName;

    /**
     * Null until the object exists on the landscape item; then the id of its tracked object group.
     */
    private String trackedObjectGroupId;

    private boolean relatedObjectDeleted;

    private String organizationId;
}
