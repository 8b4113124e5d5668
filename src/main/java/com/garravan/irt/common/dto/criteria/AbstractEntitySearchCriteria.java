package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.ToString;

/**
 * Criteria of a search within one organization; every search is bound to one.
 */
@Getter
@ToString
public abstract class AbstractEntitySearchCriteria {

    // Not private: the toBuilder of subclasses reads it directly.
    protected final String organizationId;

    /**
     * Only subclasses can construct criteria, and the organization can't change afterwards.
     */
    protected AbstractEntitySearchCriteria(String organizationId) {
        this.organizationId = organizationId;
    }
}
