/*
 * Names a metric type for an agent; Metric rows refer to it through metricSpecId.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MetricSpec extends AbstractEntity {

    private String agentId;

    private String metricType;
}
