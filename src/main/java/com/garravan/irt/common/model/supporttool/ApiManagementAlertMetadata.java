package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * What an API Management alert is about: the key value map entry an API proxy wrote its error to.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ApiManagementAlertMetadata extends AbstractEntity {

    /**
     * Id of the alert this metadata belongs to.
     */
    private String alertId;

    private String keyMapEntryName;

    private String apiProxyName;

    private String requestUri;

    /**
     * An Integer rather than an int, so it can be null when no status was recorded.
     */
    private Integer statusCode;
}
