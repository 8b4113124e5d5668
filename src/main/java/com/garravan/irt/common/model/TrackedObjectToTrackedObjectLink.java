package com.garravan.irt.common.model;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Parent-child link between two tracked object versions; parentId and childId form its key, so
 * links are equal whatever their row id.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = false, of = {"parentId", "childId"})
public class TrackedObjectToTrackedObjectLink extends AbstractEntity {

    private String parentId;

    private String childId;

    private Date creationDate;

    // Only this constructor stamps creationDate with the current time; the no-argument constructor
    // leaves it null until it is set.
    public TrackedObjectToTrackedObjectLink(String parentId, String childId) {
        this.parentId = parentId;
        this.childId = childId;
        this.creationDate = new Date();
    }
}
