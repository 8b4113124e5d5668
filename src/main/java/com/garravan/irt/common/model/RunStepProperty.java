package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A header or exchange property of a message as traced at a run step of an iFlow.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
public class RunStepProperty extends AbstractMessageProperty {

    /**
     * Tells whether this entry is a header or an exchange property.
     */
    private PropertyType propertyType;
}
