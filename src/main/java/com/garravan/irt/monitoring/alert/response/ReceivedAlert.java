package com.garravan.irt.monitoring.alert.response;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * An alert found on a monitored system, before rules turn it into a stored alert. The related
 * integration object is filled by the enricher of the alert's platform.
 */
@Data
public abstract class ReceivedAlert implements Serializable {

    private Date alertTime;
    private String errorText;
    private IntegrationObjectType relatedIntegrationObjectType;
    private String relatedIntegrationObjectName;
    private String relatedIntegrationObjectId;

    /**
     * Each subclass returns one fixed type.
     */
    public abstract ReceivedAlertType getType();

    /**
     * The pipeline compares type names as strings (e.g. 'PRO_ALERT'), so renaming a constant
     * changes routing.
     */
    public enum ReceivedAlertType {
        PRO_ALERT,
        CPI_MPL_ALERT,
        CPI_METRIC_ALERT,
        CPI_RUNTIME_ARTIFACT_ALERT,
        API_MANAGEMENT_ALERT
    }
}
