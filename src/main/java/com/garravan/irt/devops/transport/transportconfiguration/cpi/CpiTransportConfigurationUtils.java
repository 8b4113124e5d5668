package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Names and configuration values of Cloud Integration objects on the systems of a landscape.
 */
public final class CpiTransportConfigurationUtils {

    private CpiTransportConfigurationUtils() {
    }

    /**
     * The technical name an object gets on a landscape item by the landscape's mapping rule for
     * its type. On the source item the name stays; a non-binary landscape uses the item's system
     * description as the rule text, a binary one the configured text.
     */
    public static String createNewTechnicalName(String sourceTechnicalName, LandscapeItem targetLandscapeItem, TrackedObjectType objectType, Landscape landscape) {
        // A null name or item returns the name unchanged, and so does the source item. The
        // landscape must have a source item, or this throws a NullPointerException.
        if (sourceTechnicalName == null || targetLandscapeItem == null
            || Objects.equals(targetLandscapeItem.getId(), landscape.getSourceLandscapeItem().getId())) {
            return sourceTechnicalName;
        }
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        // With no rules, or no rule for this object type, the name stays.
        ParameterMappingRule rule = rules != null ? rules.getObjectTypeToTechnicalNameMappingRuleMap().get(objectType) : null;
        if (rule == null) {
            return sourceTechnicalName;
        }
        return rule.apply(sourceTechnicalName, landscape.isBinary() ? null : targetLandscapeItem.getSystemDescription());
    }

    /**
     * The displayed name follows the technical name: it changes the same way, or stays when it
     * differs from the technical name.
     */
    public static TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName(
        String sourceTechnicalName, String sourceDisplayedName, LandscapeItem targetLandscapeItem, TrackedObjectType objectType, Landscape landscape
    ) {
        String newTechnicalName = createNewTechnicalName(sourceTechnicalName, targetLandscapeItem, objectType, landscape);
        // If the source names are "A" and "A" and the technical name maps to "A_QA", the displayed
        // name becomes "A_QA". A displayed name "Orders flow" stays, and a null one takes the new
        // technical name.
        String newDisplayedName = sourceDisplayedName == null || Objects.equals(sourceDisplayedName, sourceTechnicalName)
            ? newTechnicalName
            : sourceDisplayedName;
        return new TechnicalNameAndDisplayedName(newTechnicalName, newDisplayedName);
    }

    /**
     * Objects made for a virtual landscape item are copies whose names carry that item's system
     * description (non-binary landscapes map names with it); such copies are not transported on
     * their own.
     */
    public static Set<String> getNamesOfVirtualObjects(List<LandscapeItem> landscapeItems, Set<TrackedObject> trackedObjects) {
        Set<String> names = new HashSet<>();
        for (LandscapeItem landscapeItem : landscapeItems) {
            String description = landscapeItem.getSystemDescription();
            // Non-virtual items and items without a system description contribute no names.
            if (!landscapeItem.isVirtual() || description == null) {
                continue;
            }
            trackedObjects.stream()
                .map(TrackedObject::getName)
                .filter(name -> name != null && name.contains(description))
                .forEach(names::add);
        }
        return names;
    }

    /**
     * The externalized parameter values of an iflow for one landscape item.
     */
    public static List<CpiExternalConfiguration> getCpiExternalConfigurations(LandscapeItem targetLandscapeItem, CurrentTransportConfiguration currentTransportConfiguration) {
        List<CpiExternalConfiguration> configurations = new ArrayList<>();
        TransportConfigurationData data = currentTransportConfiguration.getTransportConfigurationData();
        // Data of any other type gives an empty list.
        if (!(data instanceof CpiIflowTransportConfigurationData iflowData)) {
            return configurations;
        }
        for (TransportConfigurationParameterData parameter : iflowData.getExternalConfigurationParameters()) {
            String value = parameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId());
            // A parameter with no value for this item is left out rather than sent empty. An empty
            // string is still sent.
            if (value == null) {
                continue;
            }
            CpiExternalConfiguration configuration = new CpiExternalConfiguration();
            configuration.setParameterKey(parameter.getTransportConfigurationParameterMetadata().getParameterName());
            configuration.setParameterValue(value);
            configurations.add(configuration);
        }
        return configurations;
    }
}
