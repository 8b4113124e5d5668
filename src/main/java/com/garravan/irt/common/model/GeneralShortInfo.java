package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of the short views of entities: enough to refer to the entity by its id.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class GeneralShortInfo implements Serializable {

    /**
     * Equality rests on id alone here; subclasses that call super add their own fields.
     */
    private String id;

    public GeneralShortInfo(String id) {
        this.id = id;
    }
}
