package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.common.model.enumeration.ChannelDirection;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The communication channel data of a PI object kept in additional data.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class ChannelInfo implements Serializable {

    /**
     * Equality covers every field, so channels with the same name but a different direction,
     * adapter or engine are distinct.
     */
    private String trackedObjectId;

    private String name;

    private ChannelDirection direction;

    private AdapterType adapterType;

    private String adapterEngineName;
}
