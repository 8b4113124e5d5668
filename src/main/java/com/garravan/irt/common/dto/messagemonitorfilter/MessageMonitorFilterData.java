package com.garravan.irt.common.dto.messagemonitorfilter;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;

import java.util.List;

import lombok.Data;

/**
 * The conditions of a message monitor filter in one flat form, whether they come from a stored
 * filter or from a request that was not stored yet.
 */
@Data
public class MessageMonitorFilterData {

    private String name;

    private String agentId;

    private String period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    private String runtimeLocationId;

    /**
     * The struct mapper always fills both lists with fresh copies, and turns a missing list in a
     * request into an empty one.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts;

    private List<MessageMonitorFilterStatus> statuses;
}
