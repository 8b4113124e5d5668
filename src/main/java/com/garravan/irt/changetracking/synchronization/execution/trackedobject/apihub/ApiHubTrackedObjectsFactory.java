/*
 * Builds unsaved tracked objects for API hub content: one for a package and one for each API
 * specification in it. A package object is built first and is then passed in as the parent of its
 * APIs. The APIs copy the package's name and external id into their own fields. Both paths go
 * through one shared creator, which sets the owner, the registry type, a fresh group id, the
 * creation time and the system id. Each public method ends by serializing the additional data, so
 * the changes made to the deserialized copy are written back before the object is returned.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.apihub;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.sapapihub.dto.ApiPackage;
import com.garravan.irt.sapapihub.dto.ApiSpecification;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Builds tracked objects for the favorite packages of an API hub and the APIs in them; an API
 * belongs to its package as a CPI artifact does.
 */
public class ApiHubTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Only static factory methods are used, so no instance is ever created.
     */
    private ApiHubTrackedObjectsFactory() {
    }

    public static TrackedObject createTrackedObjectForApiPackage(Agent agent, ApiPackage apiPackage) {
        TrackedObject trackedObject = createTrackedObject(agent, TrackedObjectType.API_PACKAGE);
        trackedObject.setName(apiPackage.getName());
        // The package's own name is its component name, and its APIs use the same value (see the
        // API method), so a package and its APIs share one component name.
        trackedObject.setSwcName(apiPackage.getName());
        trackedObject.setExternalId(apiPackage.getName());
        trackedObject.setDisplayedName(apiPackage.getDisplayName());
        trackedObject.setVersion(apiPackage.getVersion());
        trackedObject.setLastChangeDate(apiPackage.getModifiedAt());
        // Additional data is edited on its deserialized form and only takes effect through the
        // serializeAdditionalData call at the end of the method.
        trackedObject.getDeserializedAdditionalData().setPackageDisplayedName(apiPackage.getDisplayName());
        trackedObject.getDeserializedAdditionalData().setPackageShortDescription(apiPackage.getDescription());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * The apiPackage argument is the tracked object already built for the package, not the hub
     * DTO. Its name, external id and displayed name are copied into this API's fields.
     */
    public static TrackedObject createTrackedObjectForApiObject(Agent agent, TrackedObject apiPackage, ApiSpecification apiSpecification) {
        TrackedObject trackedObject = createTrackedObject(agent, toObjectType(apiSpecification.getType()));
        trackedObject.setName(apiSpecification.getTechnicalName());
        trackedObject.setSwcName(apiPackage.getName());
        trackedObject.setExternalId(apiSpecification.getTechnicalName());
        trackedObject.setDisplayedName(apiSpecification.getDisplayName());
        trackedObject.setVersion(apiSpecification.getVersion());
        // An API that was never modified has no modification date, so the creation date is used as
        // its last change date.
        trackedObject.setLastChangeDate(apiSpecification.getModifiedAt() != null ? apiSpecification.getModifiedAt() : apiSpecification.getCreatedAt());
        trackedObject.setChangeBy(apiSpecification.getModifiedBy());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setPackageExternalId(apiPackage.getExternalId());
        additionalData.setPackageTechnicalName(apiPackage.getName());
        additionalData.setPackageDisplayedName(apiPackage.getDisplayedName());
        additionalData.setArtifactDescription(apiSpecification.getDescription());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Normalizes the hub's type string by upper-casing it with the root locale and removing
     * spaces. For example, "OData V4" becomes "ODATAV4" and maps to ODATAV4_API, and "OData" maps
     * to ODATA_API. A null type becomes the empty string and, like any unknown type, falls to
     * REST_API.
     */
    private static TrackedObjectType toObjectType(String apiType) {
        String type = apiType == null ? "" : apiType.toUpperCase(Locale.ROOT).replace(" ", "");
        return switch (type) {
            case "ODATA", "ODATAV2" -> TrackedObjectType.ODATA_API;
            case "ODATAV4" -> TrackedObjectType.ODATAV4_API;
            case "SOAP" -> TrackedObjectType.SOAP_API;
            default -> TrackedObjectType.REST_API;
        };
    }

    private static TrackedObject createTrackedObject(Agent agent, TrackedObjectType objectType) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // Every object built here gets a new random group id, whatever was stored for the same
        // object before.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.API_HUB);
        trackedObject.setObjectType(objectType);
        trackedObject.setCreationDate(new Date());
        setSystemIdToAdditionalData(trackedObject, agent);
        return trackedObject;
    }
}
