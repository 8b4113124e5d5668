package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.irt.common.model.enumeration.AdapterType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A PI channel and the Cloud Integration adapter it was turned into.
 */
@Data
@AllArgsConstructor
public class ChannelMapping implements Serializable {

    private String piChannel;

    private String piAdapterType;

    private CommunicationChannelDirection direction;

    private AdapterType cpiAdapterType;
}
