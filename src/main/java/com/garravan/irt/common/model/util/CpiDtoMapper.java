/*
 * Converts Cloud Integration client entities into model objects: design-time artifacts become
 * integration object data, and message run step properties become run step properties. Each list
 * method returns an empty list for null input and preserves the input order. The class is
 * stateless and used through its single INSTANCE.
 */
package com.garravan.irt.common.model.util;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.message_processing.MessageRunStepProperty;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps entities of the Cloud Integration client to the model.
 */
public final class CpiDtoMapper {

    /**
     * The single shared instance; the private constructor below prevents creating others.
     */
    public static final CpiDtoMapper INSTANCE = new CpiDtoMapper();

    private CpiDtoMapper() {
    }

    public List<CpiIntegrationObjectData> cpiArtifactsToCpiIntegrationObjectDataList(List<CpiArtifact> cpiArtifacts) {
        List<CpiIntegrationObjectData> result = new ArrayList<>();
        if (cpiArtifacts == null) {
            return result;
        }
        for (CpiArtifact cpiArtifact : cpiArtifacts) {
            result.add(cpiArtifactToCpiIntegrationObjectData(cpiArtifact));
        }
        return result;
    }

    /**
     * The design time version goes to the additional data as well, since the version field is
     * later overwritten by the version deployed at runtime.
     */
    private CpiIntegrationObjectData cpiArtifactToCpiIntegrationObjectData(CpiArtifact cpiArtifact) {
        CpiIntegrationObjectData cpiIntegrationObjectData = new CpiIntegrationObjectData();
        cpiIntegrationObjectData.setExternalId(cpiArtifact.getExternalId());
        cpiIntegrationObjectData.setTechnicalName(cpiArtifact.getTechnicalName());
        cpiIntegrationObjectData.setDisplayedName(cpiArtifact.getDisplayedName());
        cpiIntegrationObjectData.setDescription(cpiArtifact.getDescription());
        cpiIntegrationObjectData.setVersion(cpiArtifact.getVersion());
        cpiIntegrationObjectData.setModificationDate(cpiArtifact.getModificationDate());
        cpiIntegrationObjectData.setPackageName(cpiArtifact.getPackageTechnicalName());
        // The package details and version are set on the parsed additional data.
        // serializeAdditionalData then writes them into the object's stored form before it is
        // returned.
        CpiIntegrationObjectData.AdditionalData additionalData = cpiIntegrationObjectData.getDeserializedAdditionalData();
        additionalData.setPackageTechnicalName(cpiArtifact.getPackageTechnicalName());
        additionalData.setPackageExternalId(cpiArtifact.getPackageExternalId());
        additionalData.setDesignArtifactVersion(cpiArtifact.getVersion());
        cpiIntegrationObjectData.serializeAdditionalData();
        return cpiIntegrationObjectData;
    }

    /**
     * Headers are marked "HEADER" by the tenant; every other property is an exchange property.
     */
    public List<RunStepProperty> messageRunStepPropertiesToRunStepProperties(List<MessageRunStepProperty> messageRunStepProperties) {
        List<RunStepProperty> result = new ArrayList<>();
        if (messageRunStepProperties == null) {
            return result;
        }
        for (MessageRunStepProperty messageRunStepProperty : messageRunStepProperties) {
            RunStepProperty runStepProperty = new RunStepProperty();
            runStepProperty.setName(messageRunStepProperty.getName());
            runStepProperty.setValue(messageRunStepProperty.getValue());
            // A null property type leaves the run step property's type unset. Otherwise "HEADER"
            // in any letter case maps to TRACE_MESSAGE_HEADER, so "Header" becomes a header while
            // "Property" becomes TRACE_MESSAGE_EXCHANGE.
            if (messageRunStepProperty.getPropertyType() != null) {
                runStepProperty.setPropertyType(
                    "HEADER".equalsIgnoreCase(messageRunStepProperty.getPropertyType())
                        ? PropertyType.TRACE_MESSAGE_HEADER
                        : PropertyType.TRACE_MESSAGE_EXCHANGE
                );
            }
            result.add(runStepProperty);
        }
        return result;
    }
}
