/*
 * Immutable serializable value that pairs a platform and a binary flag with the parameter mapping
 * rules for that combination; Lombok generates its getters and all-fields constructor.
 */
package com.garravan.irt.devops.landscape.dto.response;

import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DefaultParameterMappingRules implements Serializable {

    private final Platform platform;
    private final boolean binary;
    private final ParameterMappingRules parameterMappingRules;
}
