package com.garravan.irt.service.b2b.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.dto.CommunicationsParametersDto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Creates a business entity with its components: one system per landscape purpose (named
 * "<system type> DEV|TEST|PROD", the form the transport matches target systems by), the
 * identifiers given in the request and the communications of each system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityCreationService {

    private final BusinessEntityClient businessEntityClient;

    private final CommunicationsCreationService communicationsCreationService;

    /**
     * Fails on the first entity whose displayed name or short name equals the requested one,
     * ignoring case. Either clash alone is enough, e.g. "Foo" clashes with "FOO".
     */
    public void validateBusinessEntityUniqueness(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#validateBusinessEntityUniqueness: businessEntityProcessContext = {}", businessEntityProcessContext);
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        for (TpmBusinessEntity businessEntity : businessEntityClient.getAllBusinessEntities(businessEntityProcessContext)) {
            if (StringUtils.equalsIgnoreCase(businessEntity.getDisplayedName(), request.getName())
                || StringUtils.equalsIgnoreCase(businessEntity.getArtifactProperties().getShortName(), request.getShortName())) {
                throw new ApplicationException("%s with name '%s' or short name '%s' already exists".formatted(
                    request.getTrackedObjectType().getTitle(), request.getName(), request.getShortName()
                ));
            }
        }
    }

    /**
     * Steps run in a fixed order: entity, then systems, then identifiers, then communications.
     * This method undoes nothing itself, so if a later call fails, whatever was already created
     * stays in place.
     */
    public void createBusinessEntity(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#createBusinessEntity: businessEntityProcessContext = {}", businessEntityProcessContext);
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        TrackedObjectType trackedObjectType = request.getTrackedObjectType();
        TpmObjectDetails businessEntity = businessEntityClient.createBusinessEntity(businessEntityProcessContext);

        List<System> systems = new ArrayList<>();
        // One system per B2BPurpose value, in enum order. For example, system type "X" and purpose
        // title "Test" give the name and alias "X TEST".
        for (Agent.B2BPurpose purpose : Agent.B2BPurpose.values()) {
            CreateSystemRequest createSystemRequest = new CreateSystemRequest();
            // Locale.ROOT keeps the upper-casing independent of the server locale, so system names
            // stay the same on every host.
            createSystemRequest.setName("%s %s".formatted(request.getSystemType().getName(), purpose.getTitle().toUpperCase(Locale.ROOT)));
            createSystemRequest.setAlias(createSystemRequest.getName());
            createSystemRequest.setPurpose(purpose.getTitle());
            createSystemRequest.setSystemType(request.getSystemType().getId());
            systems.add(businessEntityClient.createSystem(requestContext, businessEntity, trackedObjectType, createSystemRequest));
            businessEntityProcessContext.logProgress("System '%s' is created".formatted(createSystemRequest.getName()));
        }

        // Communication partners carry no identifiers in Trading Partner Management.
        if (trackedObjectType != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            // Runs in the insertion order of identifiersOf; e.g. DUNS value 123 gets the alias
            // "DUNS 123". Every identifier uses the request's type system, which validate requires
            // for these tracked types.
            identifiersOf(request).forEach((scheme, value) -> {
                CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
                createIdentifierRequest.setAlias("%s %s".formatted(scheme, value));
                createIdentifierRequest.setTypeSystemId(request.getTypeSystem().getId());
                createIdentifierRequest.setIdentifierId(value);
                businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
            });
        }

        CommunicationsParametersDto communicationsParameters = request.getCommunicationsParameters();
        // Runs once, after all systems exist, and gets the full system list before any
        // communication is created.
        communicationsCreationService.createSignatureVerificationConfigurationsForAs2Senders(
            businessEntityProcessContext, businessEntity, systems, communicationsParameters
        );
        // After validate, name and alias are both set or both blank for a company or subsidiary,
        // so checking the name alone is enough.
        boolean withAs2FunctionalAcknowledgements = TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)
            && StringUtils.isNotBlank(communicationsParameters.getAs2FunctionalAcknowledgementsSenderName());
        for (System system : systems) {
            communicationsCreationService.createCommunicationsForSystem(
                businessEntityProcessContext, businessEntity, system, communicationsParameters, requestContext
            );
            if (withAs2FunctionalAcknowledgements) {
                communicationsCreationService.createAs2FunctionalAcknowledgementsCommunication(
                    businessEntityProcessContext, businessEntity, system, communicationsParameters, requestContext
                );
            }
        }
    }

    /**
     * Maps scheme label to value in a fixed order. Removing blanks through values() drops whole
     * entries, so an empty map means no identifiers are created.
     */
    private static Map<String, String> identifiersOf(CreateBusinessEntityWithComponentsRequest request) {
        Map<String, String> schemeToValue = new LinkedHashMap<>();
        schemeToValue.put("SAP", request.getSapIdentifier());
        schemeToValue.put("DUNS", request.getDunsIdentifier());
        schemeToValue.put("GS1 GLN", request.getGs1GlnIdentifier());
        schemeToValue.put("Mutually Defined", request.getMutuallyDefinedIdentifier());
        schemeToValue.put("NA", request.getNaIdentifier());
        schemeToValue.put("ODETTE", request.getOdetteIdentifier());
        schemeToValue.values().removeIf(StringUtils::isBlank);
        return schemeToValue;
    }
}
