package com.garravan.irt.dao.dto;

import lombok.Builder;
import lombok.Getter;

/**
 * Says how far the links of a tracked object are followed when it is loaded with its linked
 * objects.
 */
@Getter
@Builder
public class TrackedObjectInitializationParameters {

    /**
     * Lombok's builder leaves this false unless it is set.
     */
    private final boolean initOnlyFirstLevelOfChilds;
}
