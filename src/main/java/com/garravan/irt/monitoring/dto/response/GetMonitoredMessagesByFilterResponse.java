/*
 * Immutable result of a filtered message search: one page of messages together with the number of
 * all matches.
 */
package com.garravan.irt.monitoring.dto.response;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetMonitoredMessagesByFilterResponse {

    private final List<MonitoredMessage> monitoredMessages;
    /**
     * Covers all matching rows, so it can be larger than the size of the list.
     */
    private final int totalCount;
}
