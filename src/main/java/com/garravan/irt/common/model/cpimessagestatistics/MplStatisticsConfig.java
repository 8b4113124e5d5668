package com.garravan.irt.common.model.cpimessagestatistics;

import com.garravan.irt.common.model.AbstractEntity;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Up to when (UTC) the message processing logs of an agent have been counted.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class MplStatisticsConfig extends AbstractEntity {

    private String agentId;

    /**
     * Null on a new instance; nothing here gives it a default.
     */
    private LocalDateTime lastProcessingDate;
}
