/*
 * Records which metric spec and which collected values led to one alert, each value with its
 * metric id, collection time and node.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The metric values that violated a threshold rule and raised the alert.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class MetricAlertMetadata extends AbstractEntity {

    private String alertId;

    private String metricSpecId;

    /**
     * Starts empty, so values can be added without a null check.
     */
    private List<MetricDto> metrics = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MetricDto implements Serializable {

        private String metricId;

        private Date collectedAt;

        /**
         * A Double, so a missing value can be held as null.
         */
        private Double metricValue;

        private String nodeName;
    }
}
