package com.garravan.irt.testing.polling.cpi.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * Test runs of an automatic polling whose CPI messages were still running; they are polled by the
 * scheduled delayed polling once their messages finish.
 */
@Getter
@ToString
public class DelayedPollingEntity implements Serializable {

    private final String organizationId;
    private final String automaticMessagePollingRequestId;
    /**
     * Taken when the entity is created; nothing in this class changes it afterwards.
     */
    private final Date registrationDate = new Date();
    /**
     * Starts empty and is filled by callers through the getter, which returns this same list.
     */
    private final List<String> testRunIds = new ArrayList<>();

    public DelayedPollingEntity(String organizationId, String automaticMessagePollingRequestId) {
        this.organizationId = organizationId;
        this.automaticMessagePollingRequestId = automaticMessagePollingRequestId;
    }
}
