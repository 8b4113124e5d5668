/*
 * Turns the partner directory content a tenant has now into version pairs against the stored
 * versions, one kind of object at a time. initializeVersionCreator picks a lambda by object type.
 * The lambda reads the tenant's parameters, alternative partners or partners through the
 * retriever, builds a TrackedObject for each, and hands the list to pair. pair matches the built
 * objects to the stored versions by name and classifies each one as created, updated, unchanged or
 * deleted. The create methods share createTrackedObject for the fields common to every kind, then
 * add their own display name, component name and additional data.
 */
package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version;

import com.garravan.integration.cpi.entity.partner_directory.AlternativePartner;
import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.retriever.PartnerDirectoryRetriever;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.partnerdirectory.version.dto.VersionsPairCreationRequest;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class PartnerDirectoryPairVersionsFactory {

    private final PartnerDirectoryRetriever partnerDirectoryRetriever;

    /**
     * The type is checked when the creator is built, not when it runs, so an unsupported type
     * throws IllegalArgumentException here. The returned lambda reads the names and agent from
     * each request, so one creator can serve many requests.
     */
    public VersionsPairCreator initializeVersionCreator(TrackedObjectType trackedObjectType) {
        return switch (trackedObjectType) {
            // Both parameter kinds share one branch. The type taken from the request, not this
            // method's argument, decides which parameters the retriever returns and which type is
            // stamped on each object.
            case STRING_PARAMETER, BINARY_PARAMETER -> request -> pair(request,
                partnerDirectoryRetriever.retrieveParamsPerType(request.getTrackedObjectType(), request.getObjectNamesToSynchronize(), request.getAgent())
                    .stream()
                    .map(parameter -> createParameterTrackedObject(parameter, request.getTrackedObjectType(), request.getAgent()))
                    .toList());
            case ALTERNATIVE_PARTNER -> request -> pair(request,
                partnerDirectoryRetriever.retrieveAlternativePartners(request.getObjectNamesToSynchronize(), request.getAgent())
                    .stream()
                    .map(alternativePartner -> createAlternativePartnerTrackedObject(alternativePartner, request.getAgent()))
                    .toList());
            // Partners are all read and then filtered here. A null or empty name set keeps every
            // partner; otherwise only partners whose pid is in the set are kept, since the pid is
            // also the tracked name.
            case PD_PARTNER -> request -> pair(request,
                partnerDirectoryRetriever.retrievePartners(request.getAgent())
                    .stream()
                    .filter(partner -> CollectionUtils.isEmpty(request.getObjectNamesToSynchronize()) || request.getObjectNamesToSynchronize().contains(partner.getPid()))
                    .map(partner -> createPartnerTrackedObject(partner, request.getAgent()))
                    .toList());
            default -> throw new IllegalArgumentException("Unsupported partner directory object type: " + trackedObjectType);
        };
    }

    /**
     * An object counts as updated when the tenant changed it after the stored version, or when
     * the stored version is marked deleted. Stored objects the tenant no longer has are deleted,
     * but only those the name filter covers.
     */
    private static List<ObjectVersionsPair> pair(VersionsPairCreationRequest request, List<TrackedObject> currentObjects) {
        // Copied so that removing matched entries leaves the request's map untouched. Whatever
        // stays in the copy after the first loop had no current counterpart.
        Map<String, TrackedObject> lastRegisteredVersions = new HashMap<>(request.getLastRegisteredVersionsMap());
        List<ObjectVersionsPair> objectVersionsPairs = new ArrayList<>();
        for (TrackedObject currentObject : currentObjects) {
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            objectVersionsPair.setNewVersionObject(currentObject);
            // remove is used rather than get, so a matched stored version cannot be reported as
            // deleted later. If two current objects share a name, only the first is paired with
            // the stored version and the second is reported as created.
            TrackedObject lastRegisteredVersion = lastRegisteredVersions.remove(currentObject.getName());
            if (lastRegisteredVersion == null) {
                objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_CREATED);
            } else {
                objectVersionsPair.setOldVersionObject(lastRegisteredVersion);
                // Worked example: a stored change at 10:00 and a current one at 10:05 give
                // updated. Equal dates, or a date missing on either side, give not updated, unless
                // the stored version is marked deleted; then the returning object counts as an
                // update of it, not a new creation.
                boolean changed = lastRegisteredVersion.isDeleted()
                    || (currentObject.getLastChangeDate() != null && lastRegisteredVersion.getLastChangeDate() != null
                    && currentObject.getLastChangeDate().after(lastRegisteredVersion.getLastChangeDate()));
                objectVersionsPair.setType(changed ? ObjectVersionsPair.Type.OBJECT_IS_UPDATED : ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED);
            }
            objectVersionsPairs.add(objectVersionsPair);
        }
        for (TrackedObject removedObject : lastRegisteredVersions.values()) {
            // Skipped so that an object already recorded as deleted is not reported as deleted
            // again.
            if (removedObject.isDeleted()) {
                continue;
            }
            ObjectVersionsPair objectVersionsPair = new ObjectVersionsPair();
            objectVersionsPair.setOldVersionObject(removedObject);
            objectVersionsPair.setType(ObjectVersionsPair.Type.OBJECT_IS_DELETED);
            objectVersionsPairs.add(objectVersionsPair);
        }
        log.debug("{} pairs of {} objects prepared for agent {}", objectVersionsPairs.size(), request.getTrackedObjectType(), request.getAgent().getSystemId());
        return objectVersionsPairs;
    }

    private static TrackedObject createParameterTrackedObject(PartnerDirectoryParameter parameter, TrackedObjectType objectType, Agent agent) {
        // The name is built from the pid and the parameter id. The change date falls back to the
        // creation time when the tenant gives no modification date.
        TrackedObject trackedObject = createTrackedObject(
            PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(parameter.getPid(), parameter.getId()), objectType, agent,
            parameter.getModificationDate() != null ? parameter.getModificationDate() : parameter.getCreatedTime()
        );
        trackedObject.setDisplayedName(parameter.getId());
        trackedObject.setSwcName(parameter.getPid());
        // A binary parameter is written back to a tenant with the content type it was read with.
        trackedObject.getDeserializedAdditionalData().setContentType(parameter.getContentType());
        // Serialized again so the stored form holds the content type next to the system id set in
        // createTrackedObject.
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    private static TrackedObject createAlternativePartnerTrackedObject(AlternativePartner alternativePartner, Agent agent) {
        // Named from agency, scheme and id. The pid goes into both the component name and the
        // additional data's partner id.
        TrackedObject trackedObject = createTrackedObject(
            PartnerDirectoryUtils.createTrackedObjectNameFromAlternativePartnerIdentifiers(alternativePartner.getAgency(), alternativePartner.getScheme(), alternativePartner.getId()),
            TrackedObjectType.ALTERNATIVE_PARTNER, agent,
            alternativePartner.getLastModifiedTime() != null ? alternativePartner.getLastModifiedTime() : alternativePartner.getCreatedTime()
        );
        trackedObject.setDisplayedName(alternativePartner.getId());
        trackedObject.setSwcName(alternativePartner.getPid());
        trackedObject.getDeserializedAdditionalData().setPartnerId(alternativePartner.getPid());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    private static TrackedObject createPartnerTrackedObject(Partner partner, Agent agent) {
        // The pid alone serves as name, external id and displayed name, and it is what the name
        // filter in the PD_PARTNER branch matches against.
        TrackedObject trackedObject = createTrackedObject(
            partner.getPid(), TrackedObjectType.PD_PARTNER, agent,
            partner.getLastModifiedTime() != null ? partner.getLastModifiedTime() : partner.getCreatedTime()
        );
        trackedObject.setDisplayedName(partner.getPid());
        trackedObject.getDeserializedAdditionalData().setPartnerId(partner.getPid());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }

    /**
     * Fills the fields every partner directory object shares: owner organization and agent, a
     * fresh random group id each time an object is built, the registry, a name that doubles as
     * external id, a creation date set to the time of reading, and the tenant's change date, which
     * pair compares. The system id goes into additional data, so callers that add more data must
     * serialize again.
     */
    private static TrackedObject createTrackedObject(String name, TrackedObjectType objectType, Agent agent, Date lastChangeDate) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setGroupId(UUID.randomUUID().toString());
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        trackedObject.setObjectType(objectType);
        trackedObject.setName(name);
        trackedObject.setExternalId(name);
        trackedObject.setCreationDate(new Date());
        trackedObject.setLastChangeDate(lastChangeDate);
        trackedObject.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        trackedObject.serializeAdditionalData();
        return trackedObject;
    }
}
