package com.garravan.irt.common.model.partnerdirectory;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A Partner Directory entry (binary or string parameter, alternative partner) as tracked by this
 * tool.
 */
@Getter
@Setter
@ToString
public class PartnerDirectoryParameter {

    private String id;

    private String pid;

    private TrackedObjectType type;

    private String agency;

    private String scheme;

    private String contentType;

    /**
     * Excluded from toString, so logging an entry never prints its value, which may be long.
     */
    @ToString.Exclude
    private String value;

    /**
     * Points at the stored value of this entry.
     */
    private String payloadId;

    private String trackedObjectId;

    private String agentId;

    private String changeBy;

    private Date lastChangeDate;
}
