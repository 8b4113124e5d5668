package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A period of a runtime whose message processing logs could not be counted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MplStatisticsGap extends AbstractEntity {

    private String agentId;

    private String runtime;

    /**
     * LocalDateTime carries no zone; keep both ends in UTC, like the statistics intervals.
     */
    private LocalDateTime dateFrom;

    private LocalDateTime dateTo;
}
