/*
 * Holds one report row as a mutable bean; Lombok generates a getter and setter for every field, so
 * a row is filled one field at a time. The scalar fields describe the artifact itself, and each
 * list carries related names as plain strings.
 */
package com.garravan.irt.service.report.cpitenant;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One row of the Cloud Integration tenant report: an artifact with its dependencies, endpoints
 * and configuration.
 */
@Getter
@Setter
public class CpiTenantReportItem {

    private String packageName;
    private String technicalName;
    private String displayedName;
    private String objectType;
    private String description;
    private String changedBy;
    private Date changedAt;
    private String runtimeStatus;
    private String lastTicket;
    private List<String> parentDependency;
    private List<String> childrenDependency;
    private List<String> localResources;
    private List<String> tags;
    private List<String> senderEndpoints;
    private List<String> receiverEndpoints;
    private List<String> iflowConfigurationParameters;
    private List<String> parentEndpoints;
    private List<String> childEndpoints;
    private List<String> partnerDirectoryObjects;
    private List<String> securityObjects;
    /**
     * A boxed Integer, so a row can leave the count unset as null, which is not the same as zero.
     */
    private Integer agentTestCasesCount;
    private String reportGenerationError;
}
