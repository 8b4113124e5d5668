/*
 * The five alert kinds stored in an alert's type field.
 */
package com.garravan.irt.common.model.supporttool;

public enum AlertType {
    CPI_MESSAGE_ALERT,
    CPI_SCENARIO_ALERT,
    CPI_METRIC_ALERT,
    PRO_ALERT,
    API_MANAGEMENT_ALERT
}
