/*
 * Carries everything needed to create a business entity: names, address, system type and versions,
 * communications parameters and partner identifiers. The validate method registers every rule
 * failure with one Validator, including failures from the communications parameters and from
 * validateCommonParams. It then throws an IllegalArgumentException at the end if any were
 * registered, so callers see all problems at once rather than only the first. Lombok generates the
 * accessors, except the type system versions getter, which is written by hand.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystem;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
@Setter
public class CreateBusinessEntityWithComponentsRequest extends AbstractCreateBusinessEntityRequest {

    private String name;
    private String shortName;
    private String url;

    private String countryName;
    private String countryCode;

    private String cityName;
    private String poBox;
    private String poBoxPostalCode;
    private String streetName;
    private String houseNumber;
    private String streetPostalCode;

    private SystemType systemType;
    private TypeSystem typeSystem;
    private List<TypeSystemVersion> typeSystemVersions;

    private CommunicationsParametersDto communicationsParameters;

    private String sapIdentifier;
    private String dunsIdentifier;
    private String gs1GlnIdentifier;
    private String mutuallyDefinedIdentifier;
    private String naIdentifier;
    private String odetteIdentifier;

    /**
     * Replaces a null list with an empty mutable one and stores it, so callers can add versions
     * directly and never receive null; a list set to null through the setter is replaced on the
     * next read.
     */
    public List<TypeSystemVersion> getTypeSystemVersions() {
        if (typeSystemVersions == null) {
            typeSystemVersions = new ArrayList<>();
        }
        return typeSystemVersions;
    }

    public void validate() {
        // Errors carry this prefix, and nothing is thrown until the last line, so later checks
        // still run after earlier failures.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "CreateBusinessEntityWithComponentsRequest is not valid: ");

        validator.requireStringIsNotBlank(getAgentId(), "agentId must be defined");
        validator.requireObjectIsNotNull(getTrackedObjectType(), "trackedObjectType must be defined");

        validator.requireStringIsNotBlank(name, "name must be defined");
        validator.requireStringIsNotBlank(shortName, "shortName must be defined");

        validator.requireStringIsNotBlank(countryCode, "countryCode must be defined");
        validator.requireStringIsNotBlank(countryName, "countryName must be defined");

        validator.requireObjectIsNotNull(systemType, "systemType must be defined");
        // Cloud communication partners may omit the type system: trackedObjectType
        // CLOUD_COMMUNICATION_PARTNER with a null typeSystem registers no error here, while any
        // other type does. A null tracked object type also reaches this check and requires
        // typeSystem.
        if (getTrackedObjectType() != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            validator.requireObjectIsNotNull(typeSystem, "typeSystem must be defined");
        }

        // The validation calls below dereference communicationsParameters, so a null only registers
        // an error here and they are skipped.
        validator.requireObjectIsNotNull(communicationsParameters, "communicationsParameters must be defined");
        if (communicationsParameters != null) {
            communicationsParameters.validateSenderSide(validator, getTrackedObjectType());
            communicationsParameters.validateReceiverSide(validator);
            communicationsParameters.validateSenderAs2UserNameParameters(validator, getTrackedObjectType());
            communicationsParameters.validateAs2FunctionalAcknowledgementsParameters(validator, getTrackedObjectType());
        }

        // Its errors join the same single report.
        validateCommonParams(validator);

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
