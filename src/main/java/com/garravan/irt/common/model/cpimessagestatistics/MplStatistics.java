/*
 * Entity filled field by field through setters after the no-argument constructor. The counters and
 * total processing time are primitive longs, so a fresh row reads zero for each rather than null.
 * Interval bounds are LocalDateTime values without a zone.
 */
package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.TimeUnit;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Message processing log counts of one iFlow on one runtime for one interval of a time unit.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MplStatistics extends AbstractEntity {

    private String agentId;

    private String runtime;

    private String iflowName;

    private TimeUnit timeUnit;

    private LocalDateTime dateRangeFrom;

    private LocalDateTime dateRangeTo;

    private long completedCount;

    private long failedCount;

    private long escalatedCount;

    private long cancelledCount;

    private long abandonedCount;

    private long retryCount;

    private long totalProcessingTime;
}
