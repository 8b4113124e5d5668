package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A receiver of an integrated configuration; excluded means the whole receiver is left out.
 */
@Getter
@Setter
@ToString
public class ReceiverProjectionConfig implements Serializable {

    private String name;

    private boolean excluded;

    /**
     * Interfaces can be excluded one by one while the receiver is kept; starts empty.
     */
    private List<InterfaceProjectionConfig> interfaceProjectionConfigs = new ArrayList<>();
}
