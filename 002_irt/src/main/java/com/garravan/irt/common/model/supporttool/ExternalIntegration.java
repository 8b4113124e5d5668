package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A system outside this tool (ticketing, chat, mail) that a rule notifies about its alerts.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ExternalIntegration extends AbstractEntity {

    private String ruleId;

    private boolean enabled;

    private String organizationId;
}
