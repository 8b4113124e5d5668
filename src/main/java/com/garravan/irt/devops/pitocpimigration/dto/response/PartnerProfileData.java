/*
 * Immutable holder of systems, identifiers and per-system channels, set in one constructor call.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PartnerProfileData {

    private final List<System> systems;

    private final List<Identifier> identifiers;

    /**
     * Channels grouped by system id and looked up for each entry of systems.
     */
    private final Map<String, List<Channel>> systemIdToChannelsMap;
}
