package com.garravan.irt.service.b2b.dto;

import com.garravan.integration.tpm.entity.trading.Channel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One system of a business entity with the channels defined on it. All references are fixed at
 * construction.
 */
@Getter
@AllArgsConstructor
public class BusinessEntitySystemWithCommunications {

    private final String systemId;
    private final String systemName;
    private final String systemPurpose;
    private final List<Channel> communications;
}
