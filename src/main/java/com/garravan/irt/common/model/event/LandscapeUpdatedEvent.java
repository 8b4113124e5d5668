/*
 * Event carrying an updated landscape, plus the initiator, date and batch flag it inherits.
 */
package com.garravan.irt.common.model.event;

import com.garravan.irt.common.model.Landscape;

import java.util.Date;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class LandscapeUpdatedEvent extends AbstractEvent {

    private final Landscape landscape;

    /**
     * The parameter order differs from the base constructor: the landscape comes before batchMode.
     */
    public LandscapeUpdatedEvent(String initiator, Date date, Landscape landscape, boolean batchMode) {
        super(initiator, date, batchMode);
        this.landscape = landscape;
    }
}
