package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.CommunicationChannel;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A PI communication channel with the payload it was read from, which channel mapping templates
 * transform.
 */
@Getter
@AllArgsConstructor(staticName = "of")
public class ChannelData implements Serializable {

    private final CommunicationChannel communicationChannel;

    /**
     * Raw channel bytes are kept beside the parsed channel, because the templates transform the
     * payload.
     */
    private final byte[] payload;
}
