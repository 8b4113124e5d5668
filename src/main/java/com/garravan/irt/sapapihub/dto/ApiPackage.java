package com.garravan.irt.sapapihub.dto;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A content package of the SAP Business Accelerator Hub.
 */
@Getter
@Setter
@ToString
public class ApiPackage {

    private String name;
    private String displayName;
    private String description;
    private String version;
    private Date modifiedAt;
    private boolean hasSynchronizedObjects;
}
