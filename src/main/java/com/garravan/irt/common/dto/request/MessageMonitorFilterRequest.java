package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.MessageMonitorFilter;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStatus;
import com.garravan.irt.common.model.enumeration.MessageMonitorFilterStrategy;

import java.util.List;

import lombok.Data;

/**
 * Body of the create and update calls of a message monitor filter.
 */
@Data
public class MessageMonitorFilterRequest {

    private String agentId;

    private String name;

    // Name of a MessageMonitorFilterPeriod constant.
    private String period;

    private MessageMonitorFilterStrategy strategy;

    private String sender;

    private String receiver;

    private String customStatus;

    /**
     * The only field the struct mapper does not carry into MessageMonitorFilterData.
     */
    private boolean restrictAccessByUserRole;

    private String runtimeLocationId;

    /**
     * May be null. The struct mapper turns a null artifacts or statuses list into an empty list.
     */
    private List<MessageMonitorFilter.MessageMonitorRuntimeArtifact> artifacts;

    private List<MessageMonitorFilterStatus> statuses;
}
