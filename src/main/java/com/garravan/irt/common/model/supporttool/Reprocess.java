package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A pending resend of the messages of an alert chain (by correlation id), tried at most
 * maxReprocessRetries times.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Reprocess extends AbstractEntity {

    private String correlationId;

    /**
     * A plain int, so a new entity starts at zero attempts.
     */
    private int retries;

    private int maxReprocessRetries;

    private String organizationId;
}
