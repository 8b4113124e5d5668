package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver interface of an integrated configuration with the operation mapping it uses.
 */
@Getter
@Setter
@ToString
public class InterfaceProjectionConfig implements Serializable {

    private String name;

    private String mapping;

    /**
     * Leaves out only this interface; the receiver has its own flag.
     */
    private boolean excluded;
}
