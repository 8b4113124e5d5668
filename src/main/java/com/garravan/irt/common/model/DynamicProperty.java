package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An entry of the dynamic configuration of a PI message.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class DynamicProperty extends AbstractMessageProperty {

    /**
     * Namespace the entry belongs to within the dynamic configuration.
     */
    private String namespace;
}
