package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A change this tool made to an object on a system (new version, deployment, undeployment), kept
 * so that synchronization can name the user behind it instead of the technical user.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class ObjectVersionChangedByGarravan extends AbstractEntity {

    private String organizationId;

    /**
     * The object is identified by organization, agent, type and name; no object id is kept.
     */
    private String agentId;

    private ChangeType changeType;

    private TrackedObjectType objectType;

    private String objectName;

    private Date changeDate;

    private String changedBy;

    /**
     * Sets every own field and leaves the id inherited from AbstractEntity untouched.
     */
    public ObjectVersionChangedByGarravan(
        String organizationId,
        String agentId,
        ChangeType changeType,
        TrackedObjectType objectType,
        String objectName,
        Date changeDate,
        String changedBy
    ) {
        this.organizationId = organizationId;
        this.agentId = agentId;
        this.changeType = changeType;
        this.objectType = objectType;
        this.objectName = objectName;
        this.changeDate = changeDate;
        this.changedBy = changedBy;
    }

    public enum ChangeType {
        NEW_VERSION,
        DEPLOYED,
        UNDEPLOYED
    }
}
