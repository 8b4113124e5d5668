/*
 * Base class for application events, holding who triggered the change, when it happened, and
 * whether it ran in batch mode.
 */
package com.garravan.irt.common.model.event;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public abstract class AbstractEvent {

    private final String initiator;

    private final Date date;

    private final boolean batchMode;
}
