package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A step of a consumer's alert handling; the rules of a consumer run in ascending step number.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class Rule extends AbstractEntity {

    private String name;

    private String consumerId;

    /**
     * Boxed, so an unset step number is null and ordering must allow for it.
     */
    private Integer stepNum;

    private boolean enabled;

    private String organizationId;

    /**
     * Left out of toString; starts as an empty list.
     */
    @ToString.Exclude
    private List<ExternalIntegration> externalIntegrations = new ArrayList<>();
}
