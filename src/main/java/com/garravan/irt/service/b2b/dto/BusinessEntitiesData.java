package com.garravan.irt.service.b2b.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The business entities read for one agent, paired with that agent's id. Both references are fixed
 * at construction.
 */
@Getter
@AllArgsConstructor
public class BusinessEntitiesData {

    private final String agentId;
    private final List<BusinessEntity> businessEntities;
}
