/*
 * Carries a request to add communications to an existing business entity for a list of systems.
 * The validate method collects failures in one Validator and throws at the end. Unlike the full
 * create request, it checks the sender and receiver sides only when their adapter type is set, and
 * it requires at least one of the two.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@ToString(callSuper = true)
@Getter
@Setter
public class CreateCommunicationsBusinessEntityRequest extends AbstractCreateBusinessEntityRequest {

    private String businessEntityId;
    private String parentCompanyId;

    private List<String> systemIds;

    private CommunicationsParametersDto communicationsParameters;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "CreateBusinessEntityWithComponentsRequest is not valid: ");

        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");

        validator.requireStringIsNotBlank(businessEntityId, "businessEntityId must be defined");
        validator.requireCollectionIsNotEmpty(systemIds, "systemIds must be defined");

        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
        // Treating a null parameters object as met avoids dereferencing it; the line above already
        // registered that error.
        validator.requireConditionIsMet(
            () -> communicationsParameters == null
                || StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType())
                || StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType()),
            "Sender or Receiver parameters (or both) must be presented"
        );

        // For example, a blank sender adapter type with a receiver type set skips the sender
        // checks and validates only the receiver side below.
        if (communicationsParameters != null && StringUtils.isNotBlank(communicationsParameters.getSenderAdapterType())) {
            communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
        }

        if (communicationsParameters != null && StringUtils.isNotBlank(communicationsParameters.getReceiverAdapterType())) {
            communicationsParameters.validateReceiverSide(validator);
        }

        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
