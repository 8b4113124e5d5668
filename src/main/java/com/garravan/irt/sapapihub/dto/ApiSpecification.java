package com.garravan.irt.sapapihub.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An API (REST, OData, SOAP) of the SAP Business Accelerator Hub.
 */
@Getter
@Setter
@ToString
public class ApiSpecification {

    private String technicalName;
    private String displayName;
    private String description;
    private String type;
    private String version;
    private String state;
    private String packageName;
    private String createdBy;
    private Date createdAt;
    private String modifiedBy;
    private Date modifiedAt;
}
