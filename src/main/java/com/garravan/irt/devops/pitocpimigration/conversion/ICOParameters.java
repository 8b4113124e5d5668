/*
 * Immutable serializable pair of scenario settings: the processing type, and whether receiver
 * interface rules reuse one interface with different operation mappings.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.enumeration.ProcessingType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ICOParameters implements Serializable {

    private final ProcessingType scenarioProcessingType;

    private final boolean hasReceiverInterfaceRulesWithTheSameInterfaceButDifferentOperationMappings;
}
