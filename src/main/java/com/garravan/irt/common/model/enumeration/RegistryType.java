/*
 * Names the registries that tracked objects are kept in, each with a display title, and maps agent
 * platforms to lists of registries. getRegistryTypesByAgent gives the registries synchronized for
 * one agent. The search variant adds IRT_REGISTRY for every platform except API_HUB, and it adds a
 * TPM registry for CPI and PRO whatever the agent.
 */
package com.garravan.irt.common.model.enumeration;

import com.garravan.irt.common.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

@Getter
public enum RegistryType {

    INTEGRATION_DIRECTORY("Integration Directory"),
    REPOSITORY("Enterprise Services Repository"),
    PI_TPM("PI Trading Partner Management"),
    CLOUD_INTEGRATION("Cloud Integration"),
    CLOUD_TPM("Cloud Trading Partner Management"),
    PARTNER_DIRECTORY("Partner Directory"),
    SECURITY_CONTENT("Security Content"),
    API_MANAGEMENT("API Management"),
    IRT_REGISTRY("IRT Registry"),
    API_HUB("SAP Business Accelerator Hub");

    /**
     * Human-readable name of the registry, read through the Lombok getter getTitle.
     */
    private final String title;

    RegistryType(String title) {
        this.title = title;
    }

    public boolean isIntegrationDirectory() {
        return this == INTEGRATION_DIRECTORY;
    }

    public boolean isCloudTpm() {
        return this == CLOUD_TPM;
    }

    /**
     * The registries synchronized for an agent; they hold the types of
     * TrackedObjectType.getObjectTypesByAgentForSynchronization.
     */
    public static List<RegistryType> getRegistryTypesByAgent(Agent agent) {
        // A fresh mutable list is built, so callers may add to it; a platform with no case below
        // leaves it empty.
        List<RegistryType> registryTypes = new ArrayList<>();
        switch (agent.getPlatform()) {
            case CPI -> {
                registryTypes.addAll(Arrays.asList(CLOUD_INTEGRATION, PARTNER_DIRECTORY, SECURITY_CONTENT));
                // CLOUD_TPM is added only for Integration Suite agents. For example, a CPI agent
                // gets three registries, or four with Integration Suite.
                if (agent.isIntegrationSuite()) {
                    registryTypes.add(CLOUD_TPM);
                }
            }
            case PRO -> registryTypes.addAll(Arrays.asList(INTEGRATION_DIRECTORY, REPOSITORY));
            case API_MANAGEMENT -> registryTypes.add(API_MANAGEMENT);
            case API_HUB -> registryTypes.add(API_HUB);
        }
        return registryTypes;
    }

    public static List<RegistryType> getRegistryTypesByAgentPlatformForTrackedObjectsSearch(Platform platform) {
        // A switch expression over an enum must be exhaustive, so adding a Platform constant won't
        // compile until it gets a case here.
        return switch (platform) {
            // Unlike synchronization, CLOUD_TPM is included whether or not the agent is
            // Integration Suite, and IRT_REGISTRY is searched too.
            case CPI -> new ArrayList<>(Arrays.asList(CLOUD_INTEGRATION, CLOUD_TPM, PARTNER_DIRECTORY, SECURITY_CONTENT, IRT_REGISTRY));
            case PRO -> new ArrayList<>(Arrays.asList(INTEGRATION_DIRECTORY, REPOSITORY, PI_TPM, IRT_REGISTRY));
            case API_MANAGEMENT -> new ArrayList<>(Arrays.asList(API_MANAGEMENT, IRT_REGISTRY));
            case API_HUB -> new ArrayList<>(List.of(API_HUB));
        };
    }

    public static List<RegistryType> getRegistryTypesThatSupportTransportValidation() {
        // Arrays.asList returns a fixed-size list, so callers can't add registries to it or remove
        // any.
        return Arrays.asList(INTEGRATION_DIRECTORY, CLOUD_INTEGRATION, API_MANAGEMENT);
    }
}
