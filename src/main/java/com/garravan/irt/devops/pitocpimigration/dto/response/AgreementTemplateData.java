/*
 * Immutable holder set in one all-arguments constructor call, with its values in field order:
 * systems, identifiers, B2B scenarios, then the channel map.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.integration.tpm.entity.B2BScenarioInAgreementTemplate;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Company side of an agreement template: systems with their channels, identifiers and scenarios.
 */
@Getter
@AllArgsConstructor
public class AgreementTemplateData {

    private final List<System> systems;

    private final List<Identifier> identifiers;

    private final List<B2BScenarioInAgreementTemplate> b2bScenarios;

    /**
     * Channels grouped by system id; a caller finds the channels of an entry of systems by looking
     * up that system's id here.
     */
    private final Map<String, List<Channel>> systemIdToChannelsMap;
}
