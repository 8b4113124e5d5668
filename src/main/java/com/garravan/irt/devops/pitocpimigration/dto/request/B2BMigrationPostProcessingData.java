/*
 * Immutable serializable data for after a B2B migration: operation mapping and CPI agent, iFlow
 * name and ProcessDirect URL, agreement and scenario names, and the request data.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class B2BMigrationPostProcessingData implements Serializable {

    private final String operationMappingId;

    private final String cpiAgentId;

    private final String iflowName;

    private final String iflowProcessDirectUrl;

    private final String agreementName;

    private final String b2bScenarioName;

    private final B2BMigrationRequestData b2bMigrationRequestData;
}
