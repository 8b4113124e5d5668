/*
 * Lightweight view of a tracked object for lists, with Lombok-generated getters, setters and a
 * toString that includes the inherited fields. The id is passed up to GeneralShortInfo, and the
 * other fields are plain values.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class TrackedObjectShortInfo extends GeneralShortInfo {

    private String name;

    private String displayedName;

    private String agentId;

    private TrackedObjectType trackedObjectType;

    private RegistryType registryType;

    private String externalId;

    private String swcName;

    private String groupId;

    private String version;

    /**
     * Defaults to false when the no-argument constructor is used.
     */
    private boolean deleted;

    /**
     * Sets every field except registryType and externalId, which stay null until their setters are
     * called.
     */
    public TrackedObjectShortInfo(
        String id,
        String name,
        String displayedName,
        String agentId,
        TrackedObjectType trackedObjectType,
        String swcName,
        String groupId,
        String version,
        boolean deleted
    ) {
        super(id);
        this.name = name;
        this.displayedName = displayedName;
        this.agentId = agentId;
        this.trackedObjectType = trackedObjectType;
        this.swcName = swcName;
        this.groupId = groupId;
        this.version = version;
        this.deleted = deleted;
    }
}
