package com.garravan.irt.common.model.util;

import java.io.Serializable;

import lombok.Data;

/**
 * A message mapping used by a CPI test object, with the source and target message types it maps.
 */
@Data
public class MessageMappingObject implements Serializable {

    /**
     * equals and hashCode cover all three fields, not only the name.
     */
    private String name;

    private String sourceMessage;

    private String targetMessage;
}
