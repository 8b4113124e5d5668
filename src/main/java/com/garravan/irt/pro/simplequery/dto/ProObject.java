/*
 * Holds the fields that the query clients fill from Simple Query rows and exports, with Lombok
 * generating getters and setters for most of them. The software component name and version id have
 * Lombok accessors switched off and hand-written ones instead. This keeps the upper-case SWC
 * spelling (getSWCName, setSWCVersionId) that callers use, rather than Lombok's getSwcName form.
 */
package com.garravan.irt.pro.simplequery.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * An object of the PI/PO system as its query APIs report it: id and version, type, last change
 * and the software component (version) it belongs to.
 */
@Getter
@Setter
public class ProObject implements Serializable {

    private String id;
    private String versionId;
    private TrackedObjectType objectType;
    private Date lastChangeDate;
    private String changedBy;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String swcName;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String swcVersionId;

    public ProObject() {
    }

    /**
     * Leaves the software component name and version id null; they are set only through their
     * setters.
     */
    public ProObject(String id, String versionId, TrackedObjectType objectType, Date lastChangeDate, String changedBy) {
        this.id = id;
        this.versionId = versionId;
        this.objectType = objectType;
        this.lastChangeDate = lastChangeDate;
        this.changedBy = changedBy;
    }

    public String getSWCName() {
        return swcName;
    }

    public void setSWCName(String swcName) {
        this.swcName = swcName;
    }

    public String getSWCVersionId() {
        return swcVersionId;
    }

    public void setSWCVersionId(String swcVersionId) {
        this.swcVersionId = swcVersionId;
    }
}
