/*
 * Turns Cloud TPM metadata fetched for an agent into TrackedObject records and, for most object
 * types, a blob entry holding the raw payload. createTpmTrackedObject fills the fields every
 * object shares and then branches on object type. Integration advisory objects return early, while
 * agreement templates, B2B scenarios, agreements and business entities each get their own
 * additional data. References become name-based links. Additional data is edited through
 * getDeserializedAdditionalData and only persists once serializeAdditionalData writes it back.
 * createIntegrationAdvisoryTrackedObject builds one object per advisory version under a group id
 * the caller supplies, adding MIG and MAG links for MAG versions through
 * collectMagVersionReferences.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cloudtpm;

import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObject;
import com.garravan.integration.tpm.entity.integrationadvisory.IntegrationAdvisoryObjectVersion;
import com.garravan.integration.tpm.entity.integrationadvisory.MagVersion;
import com.garravan.integration.tpm.entity.trading.verbose.Address;
import com.garravan.integration.tpm.entity.trading.verbose.ProfileDto;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.TrackedObjectsFactory;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.google.common.collect.ImmutableMap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CloudTpmTrackedObjectsFactory extends TrackedObjectsFactory {

    /**
     * Group 1 captures the text between the quotes that follow a "TargetAddress" key, allowing
     * whitespace around the colon, so "TargetAddress" : "x" yields x. The capture stops at the
     * next double quote.
     */
    private static final Pattern TARGET_ADDRESS_PATTERN = Pattern.compile("\"TargetAddress\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * Types absent from this map return null from get, and that null is stored as the tracked
     * object type or link type. createTpmTrackedObject does not use this map; it converts by enum
     * name instead.
     */
    private static final Map<TpmObjectType, TrackedObjectType> TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE = ImmutableMap.of(
        TpmObjectType.CLOUD_AGREEMENT, TrackedObjectType.CLOUD_AGREEMENT,
        TpmObjectType.CLOUD_AGREEMENT_TEMPLATE, TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
        TpmObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_TRADING_PARTNER,
        TpmObjectType.CLOUD_COMMUNICATION_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER,
        TpmObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_COMPANY_PROFILE,
        TpmObjectType.CLOUD_SUBSIDIARY, TrackedObjectType.CLOUD_SUBSIDIARY,
        TpmObjectType.CLOUD_MIG, TrackedObjectType.CLOUD_MIG,
        TpmObjectType.CLOUD_MAG, TrackedObjectType.CLOUD_MAG,
        TpmObjectType.CLOUD_B2B_SCENARIO, TrackedObjectType.CLOUD_B2B_SCENARIO,
        TpmObjectType.PD_PARTNER, TrackedObjectType.PD_PARTNER
    );

    /**
     * Requires non-null administrative data. Every type except integration advisory objects also
     * needs a non-null payload. The casts below assume the metadata subclass matches its TPM type,
     * otherwise a ClassCastException is thrown.
     */
    public static TrackedObject createTpmTrackedObject(TpmObjectMetadata tpmObjectMetadata, Agent agent) {
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        // A fresh random group id, so each call starts its own group. The advisory-version factory
        // takes its group id from the caller instead.
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);
        // Name starts out as the object id, and the integration advisory branch replaces it with
        // the import correlation group id.
        trackedObject.setName(tpmObjectMetadata.getObjectId());
        trackedObject.setExternalId(tpmObjectMetadata.getObjectId());
        trackedObject.setVersion(tpmObjectMetadata.getVersion());
        trackedObject.setDisplayedName(tpmObjectMetadata.getDisplayedName());
        // Matches by constant name, so a TPM type without an identically named TrackedObjectType
        // constant throws IllegalArgumentException.
        trackedObject.setObjectType(TrackedObjectType.valueOf(tpmObjectMetadata.getTpmObjectType().name()));
        trackedObject.setChangeBy(tpmObjectMetadata.getAdministrativeData().getModifiedBy());
        trackedObject.setCreationDate(new Date());
        // Agreement templates later replace this date with the modifiedAt of their resolved latest
        // administrative data. The creator fields below keep the original administrative data.
        trackedObject.setLastChangeDate(tpmObjectMetadata.getAdministrativeData().getModifiedAt());
        trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedBy(tpmObjectMetadata.getAdministrativeData().getCreatedBy());
        trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedAt(tpmObjectMetadata.getAdministrativeData().getCreatedAt());

        // This branch returns before the links and payload steps, so these objects get no payload
        // entry and no payloadId. It must serialize on its own because it skips the final
        // write-back.
        if (TrackedObjectType.isIntegrationAdvisoryObject(trackedObject.getObjectType())) {
            IntegrationAdvisoryObject integrationAdvisoryObject = (IntegrationAdvisoryObject) tpmObjectMetadata;
            trackedObject.setName(integrationAdvisoryObject.getImportCorrelationGroupId());
            trackedObject.setExternalVersionId(integrationAdvisoryObject.getVersionId());
            trackedObject.setCorrelationExternalId(integrationAdvisoryObject.getImportCorrelationGroupId());
            trackedObject.setCorrelationExternalVersionId(integrationAdvisoryObject.getImportCorrelationObjectId());
            trackedObject.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(integrationAdvisoryObject.getStatus());
            trackedObject.serializeAdditionalData();
            return trackedObject;
        }

        if (TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE.equals(trackedObject.getObjectType())) {
            AgreementTemplateMetadata agreementTemplateMetadata = (AgreementTemplateMetadata) tpmObjectMetadata;
            trackedObject.getDeserializedAdditionalData().setB2bScenarioDetailsId(agreementTemplateMetadata.getB2bScenarioDetailsId());
            // Only the last change date comes from the resolved administrative data. Changed-by
            // and the creator fields were already taken from getAdministrativeData.
            AdministrativeData resolvedAdministrativeData = agreementTemplateMetadata.resolveLatestAdministrativeData();
            trackedObject.setLastChangeDate(resolvedAdministrativeData.getModifiedAt());
        }

        if (TrackedObjectType.CLOUD_B2B_SCENARIO.equals(trackedObject.getObjectType())) {
            B2BScenarioMetadata b2BScenarioMetadata = (B2BScenarioMetadata) tpmObjectMetadata;
            trackedObject.getDeserializedAdditionalData().setCloudAgreementId(b2BScenarioMetadata.getAgreementId());
            trackedObject.getDeserializedAdditionalData().setCustomMappingIFlowUrl(b2BScenarioMetadata.getCustomMappingIFlowUrl());
            trackedObject.getDeserializedAdditionalData().setPreIFlowUrl(b2BScenarioMetadata.getPreIFlowUrl());
            trackedObject.getDeserializedAdditionalData().setPostIFlowUrl(b2BScenarioMetadata.getPostIFlowUrl());
            trackedObject.getDeserializedAdditionalData().setSenderMigMetadata(b2BScenarioMetadata.getSenderMigMetadata());
            trackedObject.getDeserializedAdditionalData().setReceiverMigMetadata(b2BScenarioMetadata.getReceiverMigMetadata());
            trackedObject.getDeserializedAdditionalData().setMagMetadata(b2BScenarioMetadata.getMagMetadata());
            trackedObject.getDeserializedAdditionalData().setSenderCommunicationChannelMetadata(b2BScenarioMetadata.getSenderCommunicationChannelMetadata());
            trackedObject.getDeserializedAdditionalData().setReceiverCommunicationChannelMetadata(b2BScenarioMetadata.getReceiverCommunicationChannelMetadata());
            trackedObject.getDeserializedAdditionalData().setSenderSystemPurpose(b2BScenarioMetadata.getSenderSystemPurpose());
            trackedObject.getDeserializedAdditionalData().setReceiverSystemPurpose(b2BScenarioMetadata.getReceiverSystemPurpose());
            trackedObject.getDeserializedAdditionalData().setB2bScenarioDirection(b2BScenarioMetadata.getDirection());
            trackedObject.getDeserializedAdditionalData().setInitiator(b2BScenarioMetadata.getInitiator());
            trackedObject.getDeserializedAdditionalData().setReactor(b2BScenarioMetadata.getReactor());
            trackedObject.getDeserializedAdditionalData().setActivated(b2BScenarioMetadata.isActivated());
            trackedObject.getDeserializedAdditionalData().setUpdateStatus(b2BScenarioMetadata.getUpdateStatus());
            // The object still goes through the link step and the final serialize below, so links
            // added later are captured as well.
            trackedObject.serializeAdditionalData();
        }

        // Links are added only for these four types. CollectionUtils.isNotEmpty treats a null
        // reference list like an empty one and skips it.
        if (CollectionUtils.isNotEmpty(tpmObjectMetadata.getTpmObjectReferences())
            && Arrays.asList(
            TrackedObjectType.CLOUD_COMPANY_PROFILE,
            TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
            TrackedObjectType.CLOUD_AGREEMENT,
            TrackedObjectType.CLOUD_B2B_SCENARIO
        ).contains(trackedObject.getObjectType())
        ) {
            setLinksToTrackedObject(tpmObjectMetadata.getTpmObjectReferences(), trackedObject);
        }

        if (TrackedObjectType.CLOUD_AGREEMENT.equals(trackedObject.getObjectType())) {
            // Every TargetAddress match in the raw payload is added to the target addresses
            // collection in payload order. A payload with no matches leaves the collection as it
            // was.
            Matcher matcher = TARGET_ADDRESS_PATTERN.matcher(tpmObjectMetadata.getPayload());
            while (matcher.find()) {
                trackedObject.getDeserializedAdditionalData().getTargetAddresses().add(matcher.group(1));
            }

            // When lifecycle metadata is absent, the activated and update status fields stay
            // unset.
            Optional.ofNullable(tpmObjectMetadata.getAgreementLifeCycleMetadata())
                .ifPresent(agreementLifeCycleMetadata -> {
                    trackedObject.getDeserializedAdditionalData().setActivated(agreementLifeCycleMetadata.isActivated());
                    trackedObject.getDeserializedAdditionalData().setUpdateStatus(agreementLifeCycleMetadata.getUpdatedStatus());
                });

            // Reads b2bScenarioDetailsId from the base metadata, whereas templates read it from
            // the AgreementTemplateMetadata cast.
            trackedObject.getDeserializedAdditionalData().setB2bScenarioDetailsId(tpmObjectMetadata.getB2bScenarioDetailsId());
        }

        if (Arrays.asList(
            TrackedObjectType.CLOUD_TRADING_PARTNER,
            TrackedObjectType.CLOUD_COMMUNICATION_PARTNER,
            TrackedObjectType.CLOUD_COMPANY_PROFILE,
            TrackedObjectType.CLOUD_SUBSIDIARY
        ).contains(trackedObject.getObjectType())) {
            // Assumes these four types arrive as TpmBusinessEntity with non-null artifact
            // properties.
            TpmBusinessEntity tpmBusinessEntity = (TpmBusinessEntity) tpmObjectMetadata;
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityUrl(tpmBusinessEntity.getArtifactProperties().getWebURL());
            trackedObject.getDeserializedAdditionalData().setTpmBusinessEntityShortName(tpmBusinessEntity.getArtifactProperties().getShortName());
            trackedObject.getDeserializedAdditionalData().setParentCompanyId(tpmBusinessEntity.getParentId());
        }

        // This single write-back covers every branch that did not return early.
        trackedObject.serializeAdditionalData();

        // The payload is stored as UTF-8 bytes. payloadId copies whatever id the new entry
        // carries, because createBlobStoreEntry does not assign one.
        BlobStoreEntry payloadEntry = createBlobStoreEntry(tpmObjectMetadata.getPayload().getBytes(StandardCharsets.UTF_8), agent.getOrganizationId());
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }

    /**
     * Used for individual advisory versions, where the caller passes one group id shared across
     * related versions. The object type comes from the map, so an unmapped type leaves it null.
     * Unlike the metadata path, this builds no payload entry.
     */
    public static TrackedObject createIntegrationAdvisoryTrackedObject(IntegrationAdvisoryObjectVersion version, String groupId, Agent agent) {
        TrackedObjectType trackedObjectType = TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(version.getObjectType());
        TrackedObject trackedObject = new TrackedObject();
        setSystemIdToAdditionalData(trackedObject, agent);
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(groupId);
        trackedObject.setRegistryType(RegistryType.CLOUD_TPM);
        trackedObject.setName(version.getImportCorrelationGroupId());
        trackedObject.setCorrelationExternalId(version.getImportCorrelationGroupId());
        trackedObject.setCorrelationExternalVersionId(version.getImportCorrelationObjectId());
        trackedObject.setExternalId(version.getObjectId());
        trackedObject.setVersion(version.getVersion());
        trackedObject.setDisplayedName(version.getName());
        trackedObject.setObjectType(trackedObjectType);
        trackedObject.setChangeBy(version.getModifiedBy());
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(version.getModifiedDate());
        trackedObject.setExternalVersionId(version.getVersionId());
        trackedObject.getDeserializedAdditionalData().setIntegrationAdvisoryObjectStatus(version.getStatus());
        // Only MAG versions carry references. The cast requires a CLOUD_MAG version to be a
        // MagVersion.
        if (trackedObjectType == TrackedObjectType.CLOUD_MAG) {
            // The owner id is read from the newly constructed TrackedObject, so the links hold
            // whatever id it has at this point.
            Set<TrackedObject.AdditionalData.LinkToTrackedObjectByName> links = collectMagVersionReferences((MagVersion) version, trackedObject.getId());
            trackedObject.getDeserializedAdditionalData().setLinkedTrackedObjectNames(links);
        }
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Adds one link for each non-null id: the source MIG, the target MIG and the base MAG, giving
     * at most three links. Names stay null, so these links are identified by version id and type
     * only. For example, source "a", target null and base "b" give a CLOUD_MIG link for "a" and a
     * CLOUD_MAG link for "b". When all three ids are null, an empty set is returned.
     */
    public static Set<TrackedObject.AdditionalData.LinkToTrackedObjectByName> collectMagVersionReferences(MagVersion magVersion, String trackedObjectId) {
        Set<TrackedObject.AdditionalData.LinkToTrackedObjectByName> links = new HashSet<>();
        if (magVersion.getSourceMigVersionId() != null) {
            TrackedObject.AdditionalData.LinkToTrackedObjectByName linkToTrackedObjectByName = new TrackedObject.AdditionalData.LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getSourceMigVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MIG);
            links.add(linkToTrackedObjectByName);
        }
        if (magVersion.getTargetMigVersionId() != null) {
            TrackedObject.AdditionalData.LinkToTrackedObjectByName linkToTrackedObjectByName = new TrackedObject.AdditionalData.LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getTargetMigVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MIG);
            links.add(linkToTrackedObjectByName);
        }
        if (magVersion.getBaseMagVersionId() != null) {
            TrackedObject.AdditionalData.LinkToTrackedObjectByName linkToTrackedObjectByName = new TrackedObject.AdditionalData.LinkToTrackedObjectByName();
            linkToTrackedObjectByName.setName(null);
            linkToTrackedObjectByName.setVersionId(magVersion.getBaseMagVersionId());
            linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObjectId);
            linkToTrackedObjectByName.setObjectType(TrackedObjectType.CLOUD_MAG);
            links.add(linkToTrackedObjectByName);
        }
        return links;
    }

    /**
     * Returns null for a null profile, address or country code, or for an empty code. Otherwise it
     * gives the English display name of the region code, so "DE" becomes "Germany". Locale
     * upper-cases the region, and a code that has no known name comes back as the code itself.
     */
    public static String resolveCountry(ProfileDto profile) {
        String countryCode = Optional.ofNullable(profile)
            .map(ProfileDto::getAddress)
            .map(Address::getCountryCode)
            .orElse(null);

        if (StringUtils.isEmpty(countryCode)) {
            return null;
        }

        Locale locale = new Locale("", countryCode);
        return locale.getDisplayCountry(Locale.ENGLISH);
    }

    /**
     * Each reference gets the tracked type mapped from its TPM type, and additional data is
     * written back immediately after all references are added.
     */
    private static void setLinksToTrackedObject(List<TpmObjectReference> tpmObjectReferences, TrackedObject trackedObject) {
        tpmObjectReferences.forEach(
            tpmObjectReference -> addLinkToTrackedObject(
                tpmObjectReference,
                trackedObject,
                TPM_OBJECT_TYPE_TO_TRACKED_OBJECT_TYPE.get(tpmObjectReference.getTpmObjectType())
            )
        );
        trackedObject.serializeAdditionalData();
    }

    /**
     * The link stores the reference object id as its name along with its version id, the owner id
     * and the given type. It is appended to the object's existing linked-names collection, so
     * repeated calls accumulate links.
     */
    private static void addLinkToTrackedObject(
        TpmObjectReference tpmObjectReference,
        TrackedObject trackedObject,
        TrackedObjectType trackedObjectType
    ) {
        TrackedObject.AdditionalData.LinkToTrackedObjectByName linkToTrackedObjectByName = new TrackedObject.AdditionalData.LinkToTrackedObjectByName();
        linkToTrackedObjectByName.setName(tpmObjectReference.getObjectId());
        linkToTrackedObjectByName.setVersionId(tpmObjectReference.getObjectVersionId());
        linkToTrackedObjectByName.setOwnerTrackedObjectId(trackedObject.getId());
        linkToTrackedObjectByName.setObjectType(trackedObjectType);
        trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().add(linkToTrackedObjectByName);
    }

    /**
     * Only copies the two values into a new result object. The unit of downloadTime is not set
     * here.
     */
    protected static PayloadDownloadResult createPayloadDownloadResult(String rawPayload, long downloadTime) {
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();
        payloadDownloadResult.setRawPayload(rawPayload);
        payloadDownloadResult.setDownloadTime(downloadTime);
        return payloadDownloadResult;
    }

    /**
     * Fixes the entry type to tracked object payload and stamps the current date. The entry id and
     * any other fields are left as the BlobStoreEntry constructor sets them.
     */
    protected static BlobStoreEntry createBlobStoreEntry(byte[] payload, String organizationId) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setCreationDate(new Date());
        return payloadEntry;
    }
}
