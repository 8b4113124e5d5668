/*
 * Wraps the collected values of one metric that broke a threshold rule into a received alert of
 * the metric type. The alert is dated by the newest collected value, and its error text is built
 * from the rule's type, operator and threshold.
 */
package com.garravan.irt.monitoring.alert.response;

import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Metric values of one metric that broke a threshold rule.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CpiMetricReceivedAlert extends ReceivedAlert {

    private List<MetricAlertMetadata.MetricDto> metrics;
    private String metricSpecId;
    private String metricType;
    private String operator;
    private Double thresholdValue;

    public CpiMetricReceivedAlert(
        List<MetricAlertMetadata.MetricDto> metrics,
        String metricSpecId,
        String metricType,
        String operator,
        Double thresholdValue
    ) {
        this.metrics = metrics;
        this.metricSpecId = metricSpecId;
        this.metricType = metricType;
        this.operator = operator;
        // The metrics list must not be null because the constructor streams it. An empty list
        // gives no maximum, so the alert is dated at construction time.
        this.thresholdValue = thresholdValue;
        // The newest violating value dates the alert.
        setAlertTime(metrics.stream().map(MetricAlertMetadata.MetricDto::getCollectedAt).max(Comparator.naturalOrder()).orElseGet(Date::new));
        // For example, metric type X, operator ">" and threshold 5.0 give the text "X > 5.0". A
        // null threshold prints as "null".
        setErrorText(String.format("%s %s %s", metricType, operator, thresholdValue));
    }

    @Override
    public ReceivedAlertType getType() {
        return ReceivedAlertType.CPI_METRIC_ALERT;
    }
}
