/*
 * Short summary of an integration object. The id goes to the GeneralShortInfo parent, and the
 * title and object type are copied from the given object. Equality and toString also include the
 * parent's fields.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class PiObjectShortInfo extends GeneralShortInfo {

    private String title;

    private IntegrationObjectType objectType;

    public PiObjectShortInfo(IntegrationObject piIntegrationObject) {
        super(piIntegrationObject.getId());
        this.title = piIntegrationObject.getTitle();
        this.objectType = piIntegrationObject.getObjectType();
    }
}
