package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.AbstractEntity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The naming convention rules uploaded for an agent, kept as the CSV text the user gave.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class NamingConventionRules extends AbstractEntity {

    private String agentId;

    /**
     * Excluded from toString, so logging the rules never prints the whole CSV text.
     */
    @ToString.Exclude
    private String rulesCsv;

    private String organizationId;
}
