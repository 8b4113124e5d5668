/*
 * For one changed object, writes links from it to the external resources it uses, using the
 * lookups that the shared context prepared once for the run. Any object type first gets links to
 * its referenced artifacts. iFlows then resolve their sender URLs and match them against string
 * parameter values, interface determination URLs and receiver determination embedded URLs; after
 * that, adapter credential names are matched to security content, and B2B scenarios that name the
 * iFlow are found. Every match goes through link, which writes a link only when it is new both to
 * this pass and to the stored links. Each iFlow's links are then added to the context's processed
 * set and to the caller's set.
 */
package com.garravan.irt.changetracking.synchronization.execution.linking.cpi;

import com.garravan.irt.changetracking.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.changetracking.synchronization.execution.linking.cpi.dto.CpiExternalResourcesLinkingContext;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.springframework.stereotype.Component;

/**
 * Links a Cloud Integration artifact, as parent, with the objects outside it that it uses: the
 * script collections, message mappings, function libraries and imported archives it references,
 * the partner directory parameters that address it, the security content named by its adapters
 * and the B2B scenarios that route to it. Every link that should exist is recorded in the
 * processed set; only those not yet stored are written.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CpiExternalResourcesLinker {

    private final TrackedObjectDao trackedObjectDao;
    private final IFlowParameterResolverService iFlowParameterResolverService;

    public void createLinks(
        TrackedObject trackedObject,
        CpiExternalResourcesLinkingContext context,
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks,
        boolean batchMode
    ) {
        // Recorded first, so the object counts as processed even when no link is found for it.
        context.getIdsOfProcessedTrackedObjects().add(trackedObject.getId());
        Set<TrackedObjectToTrackedObjectLink> processedLinks = context.getProcessedTrackedObjectLinks();
        // Runs for every object type, and before the iFlow check, so non-iFlow artifacts also get
        // their reference links.
        linkReferencedArtifacts(trackedObject, context, batchMode);
        if (trackedObject.getObjectType() != TrackedObjectType.CPI_IFLOW) {
            return;
        }
        // Taken after the artifact links are added, so the trace below counts only the iFlow's
        // links that were new to the processed set.
        int linksBefore = processedLinks.size();
        // Per-iFlow set. Links made through it are checked for repeats against this set, not the
        // context's processed set, until they are merged at the end.
        Set<TrackedObjectToTrackedObjectLink> linksOfIFlow = new HashSet<>();
        List<String> senderUrls = iFlowParameterResolverService.retrieveSenderUrlsWithResolvedParamsFromIFlow(trackedObject, batchMode);
        // The three URL matchers need sender URLs; when the list is null or empty they are
        // skipped, but security content and B2B matching still run.
        if (CollectionUtils.isNotEmpty(senderUrls)) {
            processStringParameters(linksOfIFlow, context.getIdsOfProcessedExternalResources(), senderUrls, context.getStringParameterValues(),
                context.getPayloadIdToStringParameter(), trackedObject, context.getExistentTrackedObjectLinks(), context.getNewLinksCounter(), batchMode);
            processInterfaceDeterminationObjects(linksOfIFlow, context.getIdsOfProcessedExternalResources(), senderUrls, context.getInterfaceDeterminationObjects(),
                trackedObject, context.getExistentTrackedObjectLinks(), context.getNewLinksCounter(), batchMode);
            processReceiverDeterminationObjects(linksOfIFlow, context.getIdsOfProcessedExternalResources(), senderUrls,
                context.getReceiverDeterminationObjectsWithEmbeddedInterfaces(), trackedObject, context.getExistentTrackedObjectLinks(), context.getNewLinksCounter(), batchMode);
        }
        processSecurityContentDependencies(linksOfIFlow, context.getIdsOfProcessedExternalResources(), trackedObject, context.getExistentTrackedObjectLinks(),
            context.getSecurityContentObjects(), context.getNewLinksCounter(), batchMode);
        linkB2BScenarios(trackedObject, context, linksOfIFlow, batchMode);
        processedLinks.addAll(linksOfIFlow);
        processedIFlowToAdditionalObjectLinks.addAll(linksOfIFlow);
        log.trace("{} links of iFlow {} were processed", processedLinks.size() - linksBefore, trackedObject.getName());
    }

    /**
     * Links the iFlow to each string parameter whose stored value equals one of the sender URLs.
     */
    public void processStringParameters(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedExternalResources,
        List<String> senderUrls,
        List<BlobStoreEntry> stringParameterValues,
        Map<String, TrackedObject> payloadIdToStringParameter,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        for (BlobStoreEntry stringParameterValue : stringParameterValues) {
            byte[] payload = stringParameterValue.getDecompressedPayload();
            // The value is decoded as UTF-8 and trimmed, so a payload of "  /orders\n" matches the
            // sender URL "/orders". A missing payload gives null and never matches.
            String value = payload != null ? StringUtils.trim(new String(payload, StandardCharsets.UTF_8)) : null;
            // The parameter object is found by the payload entry's id; values that belong to no
            // known parameter are ignored.
            TrackedObject stringParameter = payloadIdToStringParameter.get(stringParameterValue.getId());
            if (stringParameter != null && StringUtils.isNotEmpty(value) && senderUrls.contains(value)) {
                link(iFlow, stringParameter, processedTrackedObjectLinks, idsOfProcessedExternalResources, existentTrackedObjectLinks, newLinksCounter, batchMode);
            }
        }
    }

    public void processInterfaceDeterminationObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedExternalResources,
        List<String> senderUrls,
        List<TrackedObject> interfaceDeterminationObjects,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        for (TrackedObject interfaceDeterminationObject : interfaceDeterminationObjects) {
            // One shared URL between the object's interface determination URLs and the sender URLs
            // is enough to link.
            if (CollectionUtils.containsAny(interfaceDeterminationObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls(), senderUrls)) {
                link(iFlow, interfaceDeterminationObject, processedTrackedObjectLinks, idsOfProcessedExternalResources, existentTrackedObjectLinks, newLinksCounter, batchMode);
            }
        }
    }

    public void processReceiverDeterminationObjects(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedExternalResources,
        List<String> senderUrls,
        List<TrackedObject> receiverDeterminationObjects,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        for (TrackedObject receiverDeterminationObject : receiverDeterminationObjects) {
            // Embedded URLs may be absent, which counts as no match.
            List<String> embeddedUrls = receiverDeterminationObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls();
            if (embeddedUrls != null && CollectionUtils.containsAny(embeddedUrls, senderUrls)) {
                link(iFlow, receiverDeterminationObject, processedTrackedObjectLinks, idsOfProcessedExternalResources, existentTrackedObjectLinks, newLinksCounter, batchMode);
            }
        }
    }

    /**
     * Security content is named by the credential names of the iFlow's sender and receiver
     * adapters.
     */
    public void processSecurityContentDependencies(
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedExternalResources,
        TrackedObject iFlow,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        List<TrackedObject> securityContentObjects,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        // Sender and receiver credential names are collected into one set, so a name used by
        // several adapters is matched once.
        Set<String> credentialNames = new HashSet<>();
        TrackedObject.AdditionalData additionalData = iFlow.getDeserializedAdditionalData();
        // Either metadata list may be null; nullToEmpty turns that into no names.
        for (SenderMetadata senderMetadata : nullToEmpty(additionalData.getSenderMetadataList())) {
            credentialNames.add(senderMetadata.getCredentialName());
        }
        for (ReceiverMetadata receiverMetadata : nullToEmpty(additionalData.getReceiverMetadataList())) {
            credentialNames.add(receiverMetadata.getCredentialName());
        }
        // Adapters without a credential add null; removing it keeps unnamed security content from
        // matching.
        credentialNames.remove(null);
        for (TrackedObject securityContentObject : securityContentObjects) {
            // Matching is by exact name equality.
            if (credentialNames.contains(securityContentObject.getName())) {
                link(iFlow, securityContentObject, processedTrackedObjectLinks, idsOfProcessedExternalResources, existentTrackedObjectLinks, newLinksCounter, batchMode);
            }
        }
    }

    private void linkReferencedArtifacts(TrackedObject trackedObject, CpiExternalResourcesLinkingContext context, boolean batchMode) {
        // Artifact references come from the object's deserialized additional data; without any,
        // there is nothing to link.
        Set<CpiArtifactReference> artifactReferences = trackedObject.getDeserializedAdditionalData().getArtifactReferences();
        if (CollectionUtils.isEmpty(artifactReferences)) {
            return;
        }
        for (CpiArtifactReference artifactReference : artifactReferences) {
            // Reference types with no matching tracked type are skipped silently, without a
            // warning.
            if (!TrackedObjectType.supportsCpiReferenceType(artifactReference.getType())) {
                continue;
            }
            TrackedObjectType resourceType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(artifactReference.getType());
            // Looks the resource up first by its mapped type, then by bundle symbolic name. A type
            // with no name map falls back to an empty map, so the result is null rather than an
            // exception.
            TrackedObject resource = context.getObjectTypeToMapOfObjectNameToObjectMap()
                .getOrDefault(resourceType, Collections.emptyMap())
                .get(artifactReference.getBundleSymbolicName());
            if (resource == null) {
                // A missing resource produces one warning per reference, naming the resource type
                // title and bundle symbolic name and the referencing object's type title and name.
                // No link is made.
                context.getLinkingObjectsWarnings().add(String.format("%s %s referenced by %s %s was not found",
                    resourceType.getTitle(), artifactReference.getBundleSymbolicName(), trackedObject.getObjectType().getTitle(), trackedObject.getName()));
                continue;
            }
            link(trackedObject, resource, context.getProcessedTrackedObjectLinks(), context.getIdsOfProcessedExternalResources(),
                context.getExistentTrackedObjectLinks(), context.getNewLinksCounter(), batchMode);
        }
    }

    // A B2B scenario routes to the iFlows it names; the scenario is the parent.
    private void linkB2BScenarios(TrackedObject iFlow, CpiExternalResourcesLinkingContext context, Set<TrackedObjectToTrackedObjectLink> linksOfIFlow, boolean batchMode) {
        // Every B2B scenario of the run is scanned again for each iFlow.
        for (TrackedObject b2bScenario : context.getB2bScenarioObjects()) {
            Set<TrackedObject.AdditionalData.LinkToTrackedObjectByName> linkedNames = b2bScenario.getDeserializedAdditionalData().getLinkedTrackedObjectNames();
            // Only CPI_IFLOW entries count, and their names must equal the iFlow's name exactly. A
            // scenario with no linked names never matches.
            boolean routesToIFlow = linkedNames != null && linkedNames.stream()
                .anyMatch(linkedName -> linkedName.getObjectType() == TrackedObjectType.CPI_IFLOW && iFlow.getName().equals(linkedName.getName()));
            if (routesToIFlow) {
                // Null is passed for the external resource ids, so the iFlow, which is the child
                // here, is not recorded as an external resource.
                link(b2bScenario, iFlow, linksOfIFlow, null, context.getExistentTrackedObjectLinks(), context.getNewLinksCounter(), batchMode);
            }
        }
    }

    /**
     * The single place where links are written. The processed set filters repeats within the
     * current pass, the existent set filters links already stored, and the counter counts only the
     * links actually written.
     */
    private void link(
        TrackedObject parent,
        TrackedObject child,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks,
        Set<String> idsOfProcessedExternalResources,
        Set<TrackedObjectToTrackedObjectLink> existentTrackedObjectLinks,
        MutableInt newLinksCounter,
        boolean batchMode
    ) {
        TrackedObjectToTrackedObjectLink trackedObjectLink = new TrackedObjectToTrackedObjectLink(parent.getId(), child.getId());
        // Callers may pass null when the child should not be recorded as an external resource.
        if (idsOfProcessedExternalResources != null) {
            idsOfProcessedExternalResources.add(child.getId());
        }
        // A null processed set treats every call as new. Otherwise Set.add returns false for a
        // link already seen, so that link is not written again.
        boolean firstTimeInThisRun = processedTrackedObjectLinks == null || processedTrackedObjectLinks.add(trackedObjectLink);
        if (firstTimeInThisRun && !existentTrackedObjectLinks.contains(trackedObjectLink)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectLink, batchMode);
            // The link is added to the existent set after writing, so a later call in the same run
            // with a different processed set still will not write it a second time.
            existentTrackedObjectLinks.add(trackedObjectLink);
            newLinksCounter.increment();
        }
    }

    /**
     * Lets adapter metadata lists that are absent be iterated as empty.
     */
    private static <T> List<T> nullToEmpty(List<T> list) {
        return list != null ? list : Collections.emptyList();
    }
}
