package com.garravan.irt.common.model;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One collected value of a metric of a system node.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class Metric extends AbstractEntity {

    private String metricSpecId;

    private String nodeName;

    /**
     * Boxed, so a missing value stays null instead of becoming 0.
     */
    private Double metricValue;

    private Date collectedAt;
}
