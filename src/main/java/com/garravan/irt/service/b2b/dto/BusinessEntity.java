package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A business entity of Trading Partner Management (trading or communication partner, company
 * profile, subsidiary) as last synchronized.
 */
@Getter
@Setter
@ToString
public class BusinessEntity {

    private String id;
    private String trackedObjectId;
    /**
     * A display title held beside the enum. The setters do not keep the two in step.
     */
    private TrackedObjectType trackedObjectType;
    private String trackedObjectTypeTitle;
    private String name;
    private String shortName;
    private String url;
    private String country;
    private String parentCompanyId;
    private String createdBy;
    /**
     * The Lombok getters return the held Date instance itself, so changing it changes this object.
     */
    private Date createdDate;
    private String lastModifiedBy;
    private Date lastModifiedDate;
}
