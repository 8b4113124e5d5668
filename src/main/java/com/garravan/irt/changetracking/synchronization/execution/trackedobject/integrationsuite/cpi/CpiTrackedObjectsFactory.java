/*
 * Static builders turn objects read from Cloud Integration (packages, artifacts, documents,
 * resources, iFlow externalized configuration) into unsaved tracked objects, and wrap payload
 * bytes into blob store entries. Apart from the topic object, each tracked object starts in
 * createCpiTrackedObject with organization, agent, registry, type, creation date, system id and a
 * new group id. The public builders then set names, versions and additional data, and serialize
 * that data after their last change to it, because the serialized form is what gets stored. Each
 * blob entry is built in createBlobStoreEntry, which records size, name and extension and
 * compresses the payload when asked.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiIntegrationDocument;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;

import static com.garravan.commons.HashBuilder.init;

/**
 * Builds tracked objects and payload entries for the Cloud Integration objects a synchronization
 * reads from a tenant. Payload entries get their id here, because the tracked object refers to it
 * before either is stored.
 */
public class CpiTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private CpiTrackedObjectsFactory() {
    }

    /**
     * The package's technical name serves as both name and SWC name. The package fields in the
     * additional data describe the package itself, matching the fields that setPackage fills for
     * its artifacts and documents.
     */
    public static TrackedObject createTrackedObjectForPackage(Agent agent, IntegrationPackage integrationPackage) {
        TrackedObject trackedObject = createCpiTrackedObject(agent, TrackedObjectType.PACKAGE);
        trackedObject.setName(integrationPackage.getTechnicalName());
        trackedObject.setSwcName(integrationPackage.getTechnicalName());
        trackedObject.setExternalId(integrationPackage.getExternalId());
        trackedObject.setDisplayedName(integrationPackage.getDisplayedName());
        trackedObject.setVersion(integrationPackage.getVersion());
        trackedObject.setLastChangeDate(integrationPackage.getModificationDate());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setPackageExternalId(integrationPackage.getExternalId());
        additionalData.setPackageTechnicalName(integrationPackage.getTechnicalName());
        additionalData.setPackageDisplayedName(integrationPackage.getDisplayedName());
        additionalData.setPackageVendor(integrationPackage.getVendor());
        additionalData.setPackageShortDescription(integrationPackage.getShortDescription());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * The type comes from the artifact's type name through Enum.valueOf, which throws when the
     * name matches no TrackedObjectType. The package fields come from the already built package
     * tracked object.
     */
    public static TrackedObject createTrackedObjectForArtifact(Agent agent, TrackedObject packageTrackedObject, CpiArtifact artifact) {
        TrackedObject trackedObject = createCpiTrackedObject(agent, TrackedObjectType.valueOf(artifact.getTrackedObjectType()));
        trackedObject.setName(artifact.getTechnicalName());
        trackedObject.setExternalId(artifact.getExternalId());
        trackedObject.setDisplayedName(artifact.getDisplayedName());
        trackedObject.setVersion(artifact.getVersion());
        trackedObject.setLastChangeDate(artifact.getModificationDate());
        setPackage(trackedObject, packageTrackedObject);
        trackedObject.getDeserializedAdditionalData().setArtifactDescription(artifact.getDescription());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * A document counts as a URL document when it has a non-blank URL or its type is "URL" in any
     * case. For example, an empty URL with type "url" gives URL_DOCUMENT, while an empty URL with
     * type "FILE" gives FILE_DOCUMENT. The technical name serves as name, external id and
     * displayed name.
     */
    public static TrackedObject createTrackedObjectForDocument(Agent agent, TrackedObject packageTrackedObject, CpiIntegrationDocument document) {
        TrackedObjectType documentType = StringUtils.isNotBlank(document.getUrl()) || "URL".equalsIgnoreCase(document.getDocumentType())
            ? TrackedObjectType.URL_DOCUMENT
            : TrackedObjectType.FILE_DOCUMENT;
        TrackedObject trackedObject = createCpiTrackedObject(agent, documentType);
        trackedObject.setName(document.getTechnicalName());
        trackedObject.setExternalId(document.getTechnicalName());
        trackedObject.setDisplayedName(document.getTechnicalName());
        trackedObject.setLastChangeDate(document.getModificationDate());
        setPackage(trackedObject, packageTrackedObject);
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setFileName(document.getFileName());
        additionalData.setUrl(document.getUrl());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * A resource is named "parent|file" and keyed by a hash of parent name, parent type and file,
     * which stays the same across versions of the parent.
     */
    public static TrackedObject createResourceTrackedObject(
        Agent agent,
        String packageTechnicalName,
        TrackedObject parentTrackedObject,
        ArtifactResource resource,
        String resourceVersion,
        TrackedObjectType parentObjectType
    ) {
        // The file name includes the extension when there is one, so the same resource name with
        // different extensions yields different names and keys.
        String fileName = buildResourceFileName(resource);
        TrackedObject trackedObject = createCpiTrackedObject(agent, determineResourceType(resource, parentObjectType));
        trackedObject.setName(TrackedObject.buildNameForCpiOrApiMgmtResource(parentTrackedObject.getName(), fileName));
        trackedObject.setDisplayedName(fileName);
        trackedObject.setSwcName(packageTechnicalName);
        // The key hashes the parent name, parent type and file name. Neither version nor date
        // enters it.
        trackedObject.setExternalId(init().append(parentTrackedObject.getName()).append(parentObjectType.name()).append(fileName).build());
        // Without a version of its own, a resource takes the version of its parent.
        trackedObject.setVersion(resourceVersion != null ? resourceVersion : parentTrackedObject.getVersion());
        // Change date and author are taken from the parent, since the resource is read as part of
        // it.
        trackedObject.setLastChangeDate(parentTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(parentTrackedObject.getChangeBy());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setParentObjectType(parentObjectType);
        additionalData.setFileName(fileName);
        additionalData.setPackageTechnicalName(packageTechnicalName);
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    public static TrackedObject createExternalConfigurationTrackedObject(
        Agent agent,
        TrackedObject iFlowTrackedObject,
        List<CpiExternalConfiguration> cpiExternalConfigurations,
        ObjectMapper jsonMapper
    ) {
        TrackedObject trackedObject = createCpiTrackedObject(agent, TrackedObjectType.CPI_IFLOW_CONFIGURATION);
        trackedObject.setName(TrackedObject.buildNameForIFlowConfiguration(iFlowTrackedObject.getName()));
        trackedObject.setDisplayedName(trackedObject.getName());
        trackedObject.setSwcName(iFlowTrackedObject.getSwcName());
        // Must match the key under which prepareCpiExternalConfigurationObjectsForSync looks the
        // stored configuration up.
        trackedObject.setExternalId(init().append(iFlowTrackedObject.getName()).append(TrackedObjectType.CPI_IFLOW_CONFIGURATION.toString()).build());
        // The configuration shares the iFlow's version, date and author, so a configuration change
        // shows up as part of that iFlow version.
        trackedObject.setVersion(iFlowTrackedObject.getVersion());
        trackedObject.setLastChangeDate(iFlowTrackedObject.getLastChangeDate());
        trackedObject.setChangeBy(iFlowTrackedObject.getChangeBy());
        trackedObject.getDeserializedAdditionalData().setParentObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.serializeAdditionalData();
        byte[] payload;
        // A serialization error is rethrown as an ApplicationException that names the iFlow.
        try {
            payload = jsonMapper.writeValueAsBytes(cpiExternalConfigurations);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException(String.format("Couldn't serialize the configuration of %s", iFlowTrackedObject.getName()), ex);
        }
        // The configuration list is stored as compressed JSON named after the configuration
        // object.
        BlobStoreEntry payloadEntry = createBlobStoreEntry(payload, agent.getOrganizationId(), trackedObject.getName(), "json", true);
        // Both the entry and its id are set, so the payload can be stored and referenced together
        // with the tracked object.
        trackedObject.setPayloadEntry(payloadEntry);
        trackedObject.setPayloadId(payloadEntry.getId());
        return trackedObject;
    }

    // The model file (an iFlow's .iflw) is the payload that is read and compared; the whole bundle
    // has its own archive entry, from which CpiObjectModel.create rebuilds the model.
    public static BlobStoreEntry createBlobStoreEntryForCpiObject(CpiObjectModel cpiObjectModel, String organizationId, boolean compressPayload) {
        MutablePair<String, byte[]> modelFile = cpiObjectModel.getModelFileNameAndContent();
        // The extension is the text after the last dot of the model file name. For example,
        // "Flow.iflw" gives "iflw", while a name with no dot gives an empty string and so falls
        // back to "zip". Compression is left to the caller here.
        String extension = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(modelFile.getLeft(), "."), "zip");
        return createBlobStoreEntry(modelFile.getRight(), organizationId, cpiObjectModel.getTechnicalName(), extension, compressPayload);
    }

    /**
     * The full bundle is always stored compressed as a zip.
     */
    public static BlobStoreEntry createBlobStoreEntryForCpiArtifactArchive(CpiObjectModel cpiObjectModel, String organizationId) {
        return createBlobStoreEntry(cpiObjectModel.getBundledModel(), organizationId, cpiObjectModel.getTechnicalName(), "zip", true);
    }

    /**
     * The entry takes the resource's own name and extension and is always compressed.
     */
    public static BlobStoreEntry createBlobStoreEntryForResource(ArtifactResource resource, byte[] payload, String organizationId) {
        return createBlobStoreEntry(payload, organizationId, resource.getResourceName(), resource.getResourceExtension(), true);
    }

    /**
     * A serialization error surfaces as the IOException that Jackson's JsonProcessingException
     * extends, and it is left for the caller to handle.
     */
    public static BlobStoreEntry createBlobStoreEntryForSwcMapping(
        SwcMappingObjectDto swcMappingObjectDto,
        TrackedObject trackedObject,
        ObjectMapper jsonObjectMapper,
        String organizationId
    ) throws IOException {
        return createBlobStoreEntryForJsonPayload(jsonObjectMapper.writeValueAsBytes(swcMappingObjectDto), trackedObject, organizationId);
    }

    /**
     * A payload that the program reads as JSON rather than from the system's object content (the
     * SWC mapping, a PI transport as the system lists it).
     */
    public static BlobStoreEntry createBlobStoreEntryForJsonPayload(byte[] payload, TrackedObject trackedObject, String organizationId) {
        return createBlobStoreEntry(payload, organizationId, trackedObject.getName(), "json", true);
    }

    /**
     * A topic of an event mesh integration object is not synchronized from any system; it stands
     * in for the topic wherever tracked objects are counted.
     */
    public static TrackedObject createTopicVirtualObject(String topic, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setObjectType(TrackedObjectType.TOPIC);
        // A topic belongs to the IRT registry rather than to Cloud Integration, and it gets its
        // own random group.
        trackedObject.setRegistryType(RegistryType.IRT_REGISTRY);
        trackedObject.setName(topic);
        trackedObject.setDisplayedName(topic);
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setCreationDate(new Date());
        // Without an agent, the topic has no agent, organization or system id, and its additional
        // data is not serialized.
        if (agent != null) {
            trackedObject.setAgentId(agent.getId());
            trackedObject.setOrganizationId(agent.getOrganizationId());
            setSystemIdToAdditionalData(trackedObject, agent);
            trackedObject.serializeAdditionalData();
        }
        return trackedObject;
    }

    /**
     * The additional data is not serialized here; each caller serializes it after adding its own
     * fields.
     */
    private static TrackedObject createCpiTrackedObject(Agent agent, TrackedObjectType objectType) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A new group; a new version of a stored object takes the group of the stored one.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(objectType);
        trackedObject.setCreationDate(new Date());
        setSystemIdToAdditionalData(trackedObject, agent);
        return trackedObject;
    }

    /**
     * Copies the package identity into the child; the caller serializes the additional data
     * afterwards.
     */
    private static void setPackage(TrackedObject trackedObject, TrackedObject packageTrackedObject) {
        trackedObject.setSwcName(packageTrackedObject.getName());
        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();
        additionalData.setPackageExternalId(packageTrackedObject.getExternalId());
        additionalData.setPackageTechnicalName(packageTrackedObject.getName());
        additionalData.setPackageDisplayedName(packageTrackedObject.getDisplayedName());
    }

    /**
     * For example, name "Transform" with extension "xsl" gives "Transform.xsl", and an empty or
     * null extension gives just "Transform".
     */
    private static String buildResourceFileName(ArtifactResource resource) {
        return StringUtils.isNotEmpty(resource.getResourceExtension())
            ? resource.getResourceName() + "." + resource.getResourceExtension()
            : resource.getResourceName();
    }

    /**
     * The rules are checked in order: a function library parent or a category containing
     * "FUNC_LIB" wins, then an imported archives parent, then the lowercased extension. For
     * example, "GROOVY" becomes "groovy" and gives SCRIPT, while a null extension becomes "" and
     * gives ARCHIVE.
     */
    private static TrackedObjectType determineResourceType(ArtifactResource resource, TrackedObjectType parentObjectType) {
        if (parentObjectType == TrackedObjectType.CPI_FUNCTION_LIBRARIES || StringUtils.contains(resource.getResourceCategory(), "FUNC_LIB")) {
            return TrackedObjectType.CPI_FUNC_LIB;
        }
        if (parentObjectType == TrackedObjectType.CPI_IMPORTED_ARCHIVES) {
            return TrackedObjectType.CPI_IMPORTED_ARCHIVE;
        }
        String extension = StringUtils.defaultString(resource.getResourceExtension()).toLowerCase(Locale.ROOT);
        return switch (extension) {
            case "mmap", "opmap", "xsl", "xslt" -> TrackedObjectType.MAPPING;
            case "groovy", "gsh", "js" -> TrackedObjectType.SCRIPT;
            case "xsd", "wsdl", "edmx", "json" -> TrackedObjectType.SCHEMA;
            default -> TrackedObjectType.ARCHIVE;
        };
    }

    private static BlobStoreEntry createBlobStoreEntry(byte[] payload, String organizationId, String name, String extension, boolean compressPayload) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        // The id is generated here, so a tracked object can point at the entry before either one
        // is stored.
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        // The size is taken from the bytes as given, before any compression, and is zero for a
        // null payload.
        payloadEntry.setPayloadSize(payload != null ? payload.length : 0);
        payloadEntry.setCreationDate(new Date());
        // Name and extension go into the entry's additional data, which is serialized right away.
        payloadEntry.getDeserializedAdditionalData().setName(name);
        payloadEntry.getDeserializedAdditionalData().setExtension(extension);
        payloadEntry.serializeAdditionalData();
        if (compressPayload) {
            try {
                payloadEntry.compress();
            } catch (IOException ex) {
                // The IOException is rethrown unchecked, so the builders and their callers need
                // not declare it.
                throw new UncheckedIOException(ex);
            }
        }
        return payloadEntry;
    }
}
