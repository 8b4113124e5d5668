/*
 * Packs trading partner agreements and their related TPM artifacts into an in-memory zip archive,
 * and can swap chosen entries inside an existing archive. For each agreement, the builder loads
 * the payload and fetches its B2B scenarios. It then walks the latest child objects and writes
 * each artifact as a JSON entry, keyed by its archive path, into one map shared by all agreements.
 * Each agreement also gets a .DEP entry listing the id and artifact type of everything it pulled
 * in. When the target agent carries a B2B purpose, the enricher runs on the agreement and scenario
 * JSON after all children are handled and before both are serialized. It uses systems and channels
 * picked by purpose, system type and normalized name.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.MagClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.Parameter;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Agent.B2BPurpose;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.NoOpProgressLogger;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators all arrive through the constructor. Its fields are final and
 * hold no per-call data: all working state lives in local maps and lists passed between the
 * private methods.
 */
@Slf4j
@Service
public class AgreementsArchiveBuilder {

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final RequestContextCreationService requestContextCreationService;
    private final B2BScenarioClient b2bScenarioClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final TpmInfrastructureClient infrastructureClient;
    private final MigClient migClient;
    private final MagClient magClient;
    /**
     * Qualified mapper used both to read AggregatedTpmObject payloads and to write the .DEP item
     * lists.
     */
    private final ObjectMapper jsonMapper;

    public AgreementsArchiveBuilder(
        TrackedObjectDao trackedObjectDao,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        RequestContextCreationService requestContextCreationService,
        B2BScenarioClient b2bScenarioClient,
        AgreementTemplateClient agreementTemplateClient,
        TpmInfrastructureClient infrastructureClient,
        MigClient migClient,
        MagClient magClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonMapper
    ) {
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.requestContextCreationService = requestContextCreationService;
        this.b2bScenarioClient = b2bScenarioClient;
        this.agreementTemplateClient = agreementTemplateClient;
        this.infrastructureClient = infrastructureClient;
        this.migClient = migClient;
        this.magClient = magClient;
        this.jsonMapper = jsonMapper;
    }

    /**
     * Entry point for a running transport. Both agents come from the start request, and the
     * transport process itself receives the progress messages. Batch mode is off, so payloads and
     * child lookups are loaded in the non-batch way.
     */
    public byte[] buildAgreementsArchive(List<TrackedObject> agreements, TransportProcess transportProcess) {
        log.debug("#buildAgreementsArchive, agreements size: {}", agreements.size());
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        return buildAgreementsArchive(agreements, transportProcess, sourceAgent, targetAgent, false);
    }

    /**
     * Variant for callers without a transport process. Progress messages go to a
     * NoOpProgressLogger and are dropped. All other behaviour matches the transport-process
     * overload.
     */
    public byte[] buildAgreementsArchive(List<TrackedObject> agreements, Agent sourceAgent, Agent targetAgent) {
        log.debug("#buildAgreementsArchive, agreements size: {}, sourceAgent = {}, targetAgent = {}", agreements.size(), sourceAgent, targetAgent);
        return buildAgreementsArchive(agreements, new NoOpProgressLogger(), sourceAgent, targetAgent, false);
    }

    /**
     * Core builder. All remote lookups use the source agent's request context. Only the landscape
     * purpose is taken from the target agent. Steps per agreement run in a fixed order: MIG/MAG
     * for the agreement's scenarios, then child objects (which fill the enricher parameters), then
     * system types, then enrichment, and only then are the scenario and agreement JSON written.
     * Swapping enrichment and writing would put unenriched JSON in the archive.
     */
    private byte[] buildAgreementsArchive(
        List<TrackedObject> agreements,
        ProgressLogger progressLogger,
        Agent sourceAgent,
        Agent targetAgent,
        boolean batchMode
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(sourceAgent);

        // A null purpose switches off both system resolution and the enrichment step further down.
        B2BPurpose landscapePurpose = targetAgent.getDeserializedAdditionalData().getB2bPurpose();
        // Fetched and parsed once per call rather than per agreement. The payload must be a JSON
        // array, or the JSONArray constructor throws JSONException before any agreement is
        // processed.
        String allSystemTypesAsRawPayload = infrastructureClient.getAllSystemTypesAsRawPayload(requestContext);
        JSONArray allSystemTypesJsonArray = new JSONArray(allSystemTypesAsRawPayload);

        // Shared by every agreement in the call, so two agreements that reference the same
        // artifact path end up with a single entry, and the later put wins. Being a HashMap, it
        // gives no defined entry order in the final zip.
        Map<String, byte[]> fileNameToContentMap = new HashMap<>();

        for (TrackedObject agreement : agreements) {
            // Must run before getPayloadEntry below, which reads the payload this call loads.
            trackedObjectModelInitializationService.initPayload(agreement, batchMode);

            // Fresh per agreement, since each agreement gets its own .DEP file. It is a list, so
            // the same id can appear more than once, for example a MIG referenced by both the
            // agreement's and the template's scenarios.
            List<DepFileItem> depFileItems = new ArrayList<>();

            // The String constructor without a charset decodes the bytes with the platform default
            // charset.
            JSONObject agreementJsonObject = new JSONObject(new String(agreement.getPayloadEntry().getDecompressedPayload()));
            JSONObject b2bScenariosJsonObject = b2bScenarioClient.getB2BScenariosForAgreementAsJsonObject(requestContext, agreement.getName());
            // Fetches missing MIG and MAG payloads referenced by this agreement's scenarios and
            // lists them as dependencies of this agreement.
            addMigsAndMags(fileNameToContentMap, depFileItems, b2bScenariosJsonObject, requestContext);

            // Only non-deleted children of these six types are returned, keeping the latest object
            // in each group. Any other child type of the agreement never reaches
            // handleChildObject.
            List<TrackedObject> childObjects = trackedObjectSearchService.getNotDeletedChildObjectsByIdsAndObjectTypesAndKeepLatestObjectsInEachGroup(
                Collections.singletonList(agreement.getId()),
                Arrays.asList(
                    TrackedObjectType.CLOUD_AGREEMENT_TEMPLATE,
                    TrackedObjectType.CLOUD_COMPANY_PROFILE,
                    TrackedObjectType.CLOUD_SUBSIDIARY,
                    TrackedObjectType.CLOUD_TRADING_PARTNER,
                    TrackedObjectType.CLOUD_COMMUNICATION_PARTNER,
                    TrackedObjectType.CLOUD_B2B_SCENARIO
                ),
                batchMode
            );

            AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters = new AgreementAndB2BScenarioPayloadEnricher.EnricherParameters();

            // Computed before the child loop because handleChildObject uses it to decide which
            // partner supplies the partner system. With a communication partner present, trading
            // partner systems are ignored for that; without one, trading partner systems are used.
            boolean linkedWithCommunicationPartner = childObjects
                .stream()
                .anyMatch(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_COMMUNICATION_PARTNER);

            enricherParameters.setLinkedWithCommunicationPartner(linkedWithCommunicationPartner);

            // Children are processed in the order returned. If two children both resolve a company
            // or partner system, the later one overwrites the enricher parameters.
            for (TrackedObject childObject : childObjects) {
                handleChildObject(
                    fileNameToContentMap,
                    depFileItems,
                    childObject,
                    requestContext,
                    enricherParameters,
                    agreementJsonObject,
                    landscapePurpose,
                    linkedWithCommunicationPartner,
                    batchMode
                );
            }

            // Every system type is written for every agreement. The map entries are overwritten
            // with identical content, but each agreement's .DEP lists all of them.
            addSystemTypes(fileNameToContentMap, depFileItems, allSystemTypesJsonArray);

            // Enrichment only happens when the target agent has a purpose. Otherwise the agreement
            // and scenario JSON are written exactly as fetched.
            if (landscapePurpose != null) {
                progressLogger.logProgress("Use TPM Purpose '%s' to update Agreement and B2B Scenario with corresponding objects".formatted(landscapePurpose.getTitle()));
                AgreementAndB2BScenarioPayloadEnricher agreementAndB2BScenarioPayloadEnricher = new AgreementAndB2BScenarioPayloadEnricher(enricherParameters);
                agreementAndB2BScenarioPayloadEnricher.updateElementsRelatedToTpmPurpose(agreementJsonObject, b2bScenariosJsonObject, childObjects);
            }

            // Written after enrichment so any changes the enricher made to the scenario JSON are
            // in the archive. If a child template uses the same details id, this later put
            // replaces the template's scenario entry.
            fileNameToContentMap.put(
                "B2BScenarioDetails/%s.JSON".formatted(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                b2bScenariosJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(agreement.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));

            // Same reasoning as the scenario entry: the agreement JSON is serialized only after
            // the enricher had its chance to modify it.
            fileNameToContentMap.put(
                "TradingPartnerAgreementV2/%s.JSON".formatted(agreement.getName()),
                agreementJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(agreement.getName(), "TRADING_PARTNER_AGREEMENT_V2"));

            // The .DEP entry is a JSON array of {id, artifactType} objects in the order the items
            // were added. It must be built last so it includes the agreement and scenario items
            // just added.
            byte[] depFilesPayload = serializeDepFileItems(depFileItems);
            fileNameToContentMap.put("TradingPartnerAgreementV2/%s.DEP".formatted(agreement.getName()), depFilesPayload);
            // The count is the number of dependency items for this agreement, duplicates included,
            // not the number of distinct archive entries.
            progressLogger.logProgress("%d files were handled for agreement '%s'".formatted(depFileItems.size(), agreement.getDisplayedName()));
            progressLogger.syncResult();
        }

        // Zipped only once, after all agreements, so shared paths hold the last content put. An
        // empty agreement list yields a valid zip with no entries.
        return buildArchive(fileNameToContentMap);
    }

    /**
     * Writes the archive entries and dependency items for one child according to its type. The
     * last four context arguments may be null when called from replaceB2BAuxiliaryObjects. The
     * system-parameter helpers then return at once, and a null linkedWithCommunicationPartner
     * fails both Boolean.*.equals checks, so no system resolution takes place.
     */
    private void handleChildObject(
        Map<String, byte[]> fileNameToContentMap,
        List<DepFileItem> depFileItems,
        TrackedObject childObject,
        RequestContext requestContext,
        AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters,
        JSONObject agreementJsonObject,
        B2BPurpose landscapePurpose,
        Boolean linkedWithCommunicationPartner,
        boolean batchMode
    ) {
        // Loads the payload so the next line can read it; without it the payload entry would not
        // be populated.
        trackedObjectModelInitializationService.initPayload(childObject, batchMode);
        byte[] decompressedPayload = childObject.getPayloadEntry().getDecompressedPayload();
        switch (childObject.getObjectType()) {
            // The template payload is stored byte for byte. The template's own B2B scenario
            // details are then fetched from the client, using the template name and its details
            // id, and scanned for further MIGs and MAGs.
            case CLOUD_AGREEMENT_TEMPLATE: {
                fileNameToContentMap.put(
                    "AgreementTemplateV2/%s.JSON".formatted(childObject.getName()),
                    decompressedPayload
                );
                depFileItems.add(new DepFileItem(childObject.getName(), "AGREEMENT_TEMPLATE_V2"));

                String payload = agreementTemplateClient.getB2BScenariosForAgreementTemplateAsRawPayload(
                    requestContext,
                    childObject.getName(),
                    childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()
                );

                fileNameToContentMap.put(
                    "B2BScenarioDetails/%s.JSON".formatted(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId()),
                    payload.getBytes(StandardCharsets.UTF_8)
                );
                depFileItems.add(new DepFileItem(childObject.getDeserializedAdditionalData().getB2bScenarioDetailsId(), "B2B_SCENARIO"));

                // Parses the template's scenario payload a second time only to collect its MIG and
                // MAG ids. A payload that is not a JSON object throws JSONException here, after
                // its entry was already put.
                addMigsAndMags(fileNameToContentMap, depFileItems, new JSONObject(payload), requestContext);

                break;
            }
            // The stored payload is an aggregate. Only its details raw payload becomes the Company
            // entry, while its systems, identifiers, parameters, channels and profile
            // configuration become separate entries parented to this company.
            case CLOUD_COMPANY_PROFILE: {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);

                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Company/%s.JSON".formatted(childObject.getName()), payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "COMPANY"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMPANY");

                // Picks the company-side system and channels for the enricher; a no-op when
                // enricher parameters are null.
                handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);

                break;
            }
            // Handled like a company profile, except for the folder and the parent artifact type.
            // Both feed the same company-side enricher parameters.
            case CLOUD_SUBSIDIARY: {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);

                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Subsidiary/%s.JSON".formatted(childObject.getName()), payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "SUBSIDIARY"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "SUBSIDIARY");

                handleCompanyOrSubsidiarySystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);

                break;
            }
            case CLOUD_TRADING_PARTNER: {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);

                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("TradingPartner/%s.JSON".formatted(childObject.getName()), payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "TRADING_PARTNER"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "TRADING_PARTNER");

                // Trading partner systems feed the partner-side enricher parameters only when the
                // agreement has no communication partner child. A null flag matches neither this
                // check nor the TRUE check below.
                if (Boolean.FALSE.equals(linkedWithCommunicationPartner)) {
                    handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
                }

                break;
            }
            case CLOUD_COMMUNICATION_PARTNER: {
                AggregatedTpmObject aggregatedTpmObject = deserializeAggregatedTpmObject(decompressedPayload);

                byte[] payload = aggregatedTpmObject.getTpmObjectDetails().getRawPayload().getBytes(StandardCharsets.UTF_8);
                fileNameToContentMap.put("Communication_Partner/%s.JSON".formatted(childObject.getName()), payload);
                depFileItems.add(new DepFileItem(childObject.getName(), "COMMUNICATION_PARTNER"));
                addEntriesFromAggregatedTpmObject(fileNameToContentMap, depFileItems, childObject, aggregatedTpmObject, "COMMUNICATION_PARTNER");

                // Mirror of the trading partner check: with a communication partner linked, its
                // systems replace the trading partner's as the partner-side choice.
                if (Boolean.TRUE.equals(linkedWithCommunicationPartner)) {
                    handlePartnerProfileSystemParameters(enricherParameters, aggregatedTpmObject, agreementJsonObject, landscapePurpose);
                }

                break;
            }
            // Adds nothing to the archive. The agreement's scenario details come from the B2B
            // scenario client call in the main loop instead.
            case CLOUD_B2B_SCENARIO:
                break;
            // Only reachable for types outside the switch. The main loop never requests other
            // types, but the replacement path searches by id without filtering on type.
            default: {
                throw new IllegalArgumentException("Unsupported tracked object type: " + childObject.getObjectType());
            }
        }
    }

    /**
     * Rebuilds archive entries for the given tracked object ids and swaps them into an existing
     * archive. An empty id list returns the very array passed in, unchanged. Objects are looked up
     * under the source agent's organization and agent id, excluding deleted ones. They are handled
     * without enricher parameters, agreement JSON or purpose, so no system resolution or
     * enrichment happens.
     */
    public byte[] replaceB2BAuxiliaryObjects(
        TransportProcess transportProcess,
        List<String> b2bAuxiliaryTrackedObjectIdUsedForReplacement,
        byte[] existingArchive
    ) {
        boolean batchMode = false;

        if (b2bAuxiliaryTrackedObjectIdUsedForReplacement.isEmpty()) {
            return existingArchive;
        } else {
            Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
            RequestContext sourceRequestContext = requestContextCreationService.createRequestContext(sourceAgent);

            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(sourceAgent.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(sourceAgent.getId());
            trackedObjectSearchCriteria.setTrackedObjectIds(b2bAuxiliaryTrackedObjectIdUsedForReplacement);
            trackedObjectSearchCriteria.setIsDeleted(false);

            // Ids that match no non-deleted object of this agent are simply absent from the result
            // and leave the archive untouched.
            List<TrackedObject> b2bAuxiliaryObjectForReplacement = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);

            Map<String, byte[]> fileNameToContentMap = new HashMap<>();
            List<DepFileItem> depFileItems = new ArrayList<>();
            for (TrackedObject b2bAuxiliaryObject : b2bAuxiliaryObjectForReplacement) {
                handleChildObject(
                    fileNameToContentMap,
                    depFileItems,
                    b2bAuxiliaryObject,
                    sourceRequestContext,
                    null,
                    null,
                    null,
                    null,
                    false
                );
                // Logged per object after its entries are built, with its revision, so the
                // transport log shows which version went into the archive.
                transportProcess.logProgress("%s (revision %d) taken from another transport is added in the archive".formatted(b2bAuxiliaryObject.getDisplayedName(), b2bAuxiliaryObject.getRevision()));
            }

            // Entries whose paths match a rebuilt file are replaced. Every other existing entry is
            // carried over, and rebuilt paths not yet in the archive are added.
            return replaceFilesInArchive(existingArchive, fileNameToContentMap);
        }
    }

    /**
     * Fetches each MIG or MAG payload at most once per archive, because a path already in the map
     * skips the remote call. The dependency item is still added every time. Example: two
     * agreements both referencing MIG X cause one fetch, but both .DEP files list X.
     */
    private void addMigsAndMags(
        Map<String, byte[]> fileNameToContentMap,
        List<DepFileItem> depFileItems,
        JSONObject b2bScenariosJsonObject,
        RequestContext requestContext
    ) {
        // LinkedHashSet drops duplicates within one scenario payload while keeping the order in
        // which ids were first seen, so fetches and dependency items follow payload order.
        Set<String> migVersions = new LinkedHashSet<>();
        Set<String> magVersions = new LinkedHashSet<>();
        collectMigsAndMags(migVersions, magVersions, b2bScenariosJsonObject);

        for (String migVersion : migVersions) {
            String migFileName = "Mig/%s.JSON".formatted(migVersion);
            if (!fileNameToContentMap.containsKey(migFileName)) {
                String migPayload = migClient.getMigVersionInfoById(requestContext, migVersion);
                // Uses the same path as migFileName, so the containsKey check above matches this
                // key.
                fileNameToContentMap.put("Mig/%s.JSON".formatted(migVersion), migPayload.getBytes(StandardCharsets.UTF_8));
            }
            depFileItems.add(new DepFileItem(migVersion, "MIG"));
        }
        for (String magVersion : magVersions) {
            String magFileName = "Mag/%s.JSON".formatted(magVersion);
            if (!fileNameToContentMap.containsKey(magFileName)) {
                String magPayload = magClient.getMagVersionInfoById(requestContext, magVersion);
                fileNameToContentMap.put(magFileName, magPayload.getBytes(StandardCharsets.UTF_8));
            }
            depFileItems.add(new DepFileItem(magVersion, "MAG"));
        }
    }

    /**
     * Reads only the first activity of each business transaction. The getJSONArray/getJSONObject
     * calls throw JSONException if any level is missing, so every transaction must carry
     * SENDER_INTERCHANGE, RECEIVER_INTERCHANGE and MAPPING, each with a Properties object.
     */
    private void collectMigsAndMags(Set<String> migVersions, Set<String> magVersions, JSONObject b2bScenariosJsonObject) {
        JSONArray businessTransactions = b2bScenariosJsonObject.getJSONArray("BusinessTransactions");
        for (int i = 0; i < businessTransactions.length(); i++) {
            JSONObject businessTransaction = businessTransactions.getJSONObject(i);
            JSONObject businessTransactionActivity = businessTransaction
                .getJSONArray("BusinessTransactionActivities")
                .getJSONObject(0);
            JSONObject choreographyPropertiesMap = businessTransactionActivity.getJSONObject("ChoreographyProperties").getJSONObject("Properties");

            JSONObject senderInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("SENDER_INTERCHANGE")
                .getJSONObject("Properties");
            // The presence of the MIGGUID key decides whether a MIG is referenced, but the id
            // collected is ObjectGUID. optString returns an empty string when ObjectGUID is
            // absent, and that case is skipped.
            if (senderInterchangeProperties.has("MIGGUID")) {
                String objectGUID = senderInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }

            JSONObject receiverInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("RECEIVER_INTERCHANGE")
                .getJSONObject("Properties");
            if (receiverInterchangeProperties.has("MIGGUID")) {
                String objectGUID = receiverInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    migVersions.add(objectGUID);
                }
            }

            JSONObject mappingInterchangeProperties = choreographyPropertiesMap
                .getJSONObject("MAPPING")
                .getJSONObject("Properties");
            // Same rule as the interchanges above, keyed on MAGGUID, with the ObjectGUID going
            // into the MAG set.
            if (mappingInterchangeProperties.has("MAGGUID")) {
                String objectGUID = mappingInterchangeProperties.optString("ObjectGUID");
                if (StringUtils.isNotEmpty(objectGUID)) {
                    magVersions.add(objectGUID);
                }
            }
        }
    }

    /**
     * Splits an aggregated profile into one archive entry per system, identifier, parameter,
     * channel and profile configuration. Each copy is stamped with ParentId and ParentArtifactType
     * so the entry names its owner. The lists and the channel map are iterated directly, so each
     * must be non-null.
     */
    private void addEntriesFromAggregatedTpmObject(
        Map<String, byte[]> fileNameToContentMap,
        List<DepFileItem> depFileItems,
        TrackedObject childObject,
        AggregatedTpmObject aggregatedTpmObject,
        String parentArtifactType
    ) {
        for (System system : aggregatedTpmObject.getSystems()) {
            JSONObject systemJsonObject = new JSONObject(system.getRawPayload());
            systemJsonObject.put("ParentId", childObject.getName());
            systemJsonObject.put("ParentArtifactType", parentArtifactType);

            // Keyed by system id alone, so the same system under two parents keeps a single entry
            // stamped with the later parent.
            fileNameToContentMap.put(
                "SystemInstance/%s.JSON".formatted(system.getId()),
                systemJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(system.getId(), "SYSTEM_INSTANCE"));
        }

        for (Identifier identifier : aggregatedTpmObject.getIdentifiers()) {
            JSONObject identifierJsonObject = new JSONObject(identifier.getRawPayload());
            identifierJsonObject.put("ParentId", childObject.getName());
            identifierJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "Identifier/%s.JSON".formatted(identifier.getId()),
                identifierJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(identifier.getId(), "IDENTIFIER"));
        }

        for (Parameter parameter : aggregatedTpmObject.getParameters()) {
            JSONObject parameterJsonObject = new JSONObject(parameter.getRawPayload());
            parameterJsonObject.put("ParentId", childObject.getName());
            parameterJsonObject.put("ParentArtifactType", parentArtifactType);

            fileNameToContentMap.put(
                "Parameters/%s.JSON".formatted(parameter.getId()),
                parameterJsonObject.toString().getBytes(StandardCharsets.UTF_8)
            );
            depFileItems.add(new DepFileItem(parameter.getId(), "PARAMETERS"));
        }

        // Channels hang off systems rather than off the profile: ParentId is the map key (a system
        // id), and the parent type is always SYSTEM_INSTANCE.
        for (Map.Entry<String, List<Channel>> entry : aggregatedTpmObject.getSystemIdToChannels().entrySet()) {
            String systemId = entry.getKey();
            for (Channel channel : entry.getValue()) {
                JSONObject channelJsonObject = new JSONObject(channel.getRawPayload());
                channelJsonObject.put("ParentId", systemId);
                channelJsonObject.put("ParentArtifactType", "SYSTEM_INSTANCE");

                fileNameToContentMap.put(
                    "CommunicationChannelTemplate/%s.JSON".formatted(channel.getId()),
                    channelJsonObject.toString().getBytes(StandardCharsets.UTF_8)
                );
                depFileItems.add(new DepFileItem(channel.getId(), "COMMUNICATION_CHANNEL_TEMPLATE"));
            }
        }

        // Optional part of the aggregate. Without it, no configuration entry or dependency item is
        // added.
        if (aggregatedTpmObject.getProfileConfiguration() != null) {
            switch (childObject.getObjectType()) {
                // Company and subsidiary configurations share one folder and artifact type, and
                // trading and communication partners share the other.
                case CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY -> {
                    fileNameToContentMap.put(
                        "CompanyProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "COMPANY_PROFILE_CONFIG"));
                }
                case CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER -> {
                    fileNameToContentMap.put(
                        "PartnerProfileConfiguration/%s.JSON".formatted(aggregatedTpmObject.getProfileConfiguration().getId()),
                        aggregatedTpmObject.getProfileConfiguration().getRawPayload().getBytes(StandardCharsets.UTF_8)
                    );
                    depFileItems.add(new DepFileItem(aggregatedTpmObject.getProfileConfiguration().getId(), "PARTNER_PROFILE_CONFIG"));
                }
                // Other object types get no configuration entry even if one is present.
                default -> {}
            }
        }
    }

    /**
     * Finds the company-side system the agreement points to and maps it to the system matching the
     * target purpose. If one is found, that system and its channels go into the enricher
     * parameters; otherwise the parameters stay as they were.
     */
    private void handleCompanyOrSubsidiarySystemParameters(
        AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        JSONObject agreementJsonObject,
        B2BPurpose landscapePurpose
    ) {
        if (enricherParameters == null) {
            return;
        }

        String sourceSystemId = getCompanyOrSubsidiarySystemId(agreementJsonObject);
        System sourceSystem = findSourceSystem(aggregatedTpmObject, sourceSystemId);
        resolveTargetSystem(aggregatedTpmObject.getSystems(), landscapePurpose, sourceSystem).ifPresent(targetSystem -> {
            enricherParameters.setCompanyOrSubsidiarySystemRelatedToLandscapePurpose(targetSystem);
            enricherParameters.setCompanyOrSubsidiaryChannelsRelatedToLandscapePurpose(
                aggregatedTpmObject.getSystemIdToChannels().get(targetSystem.getId())
            );
        });
    }

    /**
     * Partner-side counterpart of the company handler. The source system id is read from the
     * communication partner or the trading partner section of the agreement, depending on the flag
     * stored in the parameters.
     */
    private void handlePartnerProfileSystemParameters(
        AgreementAndB2BScenarioPayloadEnricher.EnricherParameters enricherParameters,
        AggregatedTpmObject aggregatedTpmObject,
        JSONObject agreementJsonObject,
        B2BPurpose landscapePurpose
    ) {
        if (enricherParameters == null) {
            return;
        }

        String sourceSystemId = getPartnerProfileSystemId(agreementJsonObject, enricherParameters.isLinkedWithCommunicationPartner());
        System sourceSystem = findSourceSystem(aggregatedTpmObject, sourceSystemId);
        resolveTargetSystem(aggregatedTpmObject.getSystems(), landscapePurpose, sourceSystem).ifPresent(targetSystem -> {
            enricherParameters.setPartnerProfileSystemRelatedToLandscapePurpose(targetSystem);
            enricherParameters.setPartnerProfileChannelsRelatedToLandscapePurpose(
                aggregatedTpmObject.getSystemIdToChannels().get(targetSystem.getId())
            );
        });
    }

    /**
     * Walks CompanyData → SystemInstance → Properties → Id. A missing level or a missing Id yields
     * null rather than throwing, because every step uses the opt accessors.
     */
    private String getCompanyOrSubsidiarySystemId(JSONObject agreementJsonObject) {
        return Optional.ofNullable(agreementJsonObject.optJSONObject("CompanyData"))
            .map(o -> o.optJSONObject("SystemInstance"))
            .map(o -> o.optJSONObject("Properties"))
            .map(p -> p.optString("Id", null))
            .orElse(null);
    }

    /**
     * Same null-tolerant walk as the company variant, starting from CommunicationPartnerData when
     * a communication partner is linked and from TradingPartnerDetails otherwise.
     */
    private String getPartnerProfileSystemId(JSONObject agreementJsonObject, boolean isLinkedWithCommunicationPartner) {
        return Optional.ofNullable(
                agreementJsonObject.optJSONObject(isLinkedWithCommunicationPartner ? "CommunicationPartnerData" : "TradingPartnerDetails")
            )
            .map(o -> o.optJSONObject("IdForSystemInstance"))
            .map(o -> o.optJSONObject("Properties"))
            .map(p -> p.optString("Id", null))
            .orElse(null);
    }

    /**
     * Returns the first system of the aggregate whose id equals the one the agreement references.
     * It returns null when the id is null or not found, which later blocks the type and name
     * narrowing in resolveTargetSystem.
     */
    private System findSourceSystem(AggregatedTpmObject aggregatedTpmObject, String sourceSystemId) {
        if (sourceSystemId == null) {
            return null;
        }

        return aggregatedTpmObject.getSystems().stream()
            .filter(system -> sourceSystemId.equals(system.getId()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Narrows the candidates step by step and returns a system only when exactly one remains.
     * Purpose is compared with exact, case-sensitive equality on the title, which must be
     * non-null. Example: three systems share purpose and type, "ERP TEST", "ERP DEV" and "CRM
     * TEST", with source "ERP PROD". The name step keeps two ERP systems, so the result is empty.
     * Without "ERP DEV", it returns "ERP TEST".
     */
    private Optional<System> resolveTargetSystem(List<System> allSystems, B2BPurpose landscapePurpose, System sourceSystem) {
        if (landscapePurpose == null) {
            return Optional.empty();
        }

        List<System> systemsFilteredByPurpose = allSystems.stream()
            .filter(s -> landscapePurpose.getTitle().equals(s.getPurpose()))
            .toList();

        if (systemsFilteredByPurpose.isEmpty()) {
            return Optional.empty();
        }

        // A single purpose match wins even if its type or name differs from the source system.
        if (systemsFilteredByPurpose.size() == 1) {
            return Optional.of(systemsFilteredByPurpose.get(0));
        }

        // Several purpose matches but no source system or type to tell them apart means no choice
        // is made.
        if (sourceSystem == null || sourceSystem.getSystemType() == null) {
            return Optional.empty();
        }

        List<System> systemsFilteredBySystemType = systemsFilteredByPurpose.stream()
            .filter(s -> sourceSystem.getSystemType().equals(s.getSystemType()))
            .toList();

        if (systemsFilteredBySystemType.isEmpty()) {
            return Optional.empty();
        }

        if (systemsFilteredBySystemType.size() == 1) {
            return Optional.of(systemsFilteredBySystemType.get(0));
        }

        String sourceBaseName = normalizeSystemName(sourceSystem.getName());
        List<System> systemsFilteredBySystemName = systemsFilteredBySystemType.stream()
            .filter(s -> sourceBaseName.equals(normalizeSystemName(s.getName())))
            .toList();

        // Zero or several name matches both end in an empty result; the method never guesses.
        if (systemsFilteredBySystemName.size() == 1) {
            return Optional.of(systemsFilteredBySystemName.get(0));
        }

        return Optional.empty();
    }

    // Strips a trailing environment suffix (DEV, TEST, PROD) from the system name
    private String normalizeSystemName(String name) {
        // Blank names, including null, come back unchanged.
        if (StringUtils.isBlank(name)) {
            return name;
        }

        String trimmedSystemName = name.trim();
        // Only the last space-separated token is checked. Example: "Billing test" gives last token
        // "TEST" and returns "Billing"; "Billing QA" and "Billing" come back trimmed but otherwise
        // unchanged.
        int lastSpaceIndex = trimmedSystemName.lastIndexOf(' ');
        if (lastSpaceIndex < 0) {
            return trimmedSystemName;
        }

        // Locale.ROOT keeps the upper-casing independent of the server locale, so suffixes such as
        // "dev" or "Prod" match too.
        String lastToken = trimmedSystemName.substring(lastSpaceIndex + 1).toUpperCase(Locale.ROOT);
        return Set.of("DEV", "TEST", "PROD").contains(lastToken)
            ? trimmedSystemName.substring(0, lastSpaceIndex)
            : trimmedSystemName;
    }

    /**
     * Every element must be a JSON object with a string "id", or getString throws JSONException.
     * The whole element is stored as the entry's content.
     */
    private void addSystemTypes(
        Map<String, byte[]> fileNameToContentMap,
        List<DepFileItem> depFileItems,
        JSONArray allSystemTypesJsonArray
    ) {
        for (int i = 0; i < allSystemTypesJsonArray.length(); i++) {
            JSONObject systemType = allSystemTypesJsonArray.getJSONObject(i);
            byte[] payload = systemType.toString().getBytes(StandardCharsets.UTF_8);
            fileNameToContentMap.put("SystemType/%s.JSON".formatted(systemType.getString("id")), payload);
            depFileItems.add(new DepFileItem(systemType.getString("id"), "SYSTEM_TYPE"));
        }
    }

    /**
     * Wraps the checked IOException in ApplicationException so a bad child payload aborts the
     * whole build.
     */
    private AggregatedTpmObject deserializeAggregatedTpmObject(byte[] decompressedPayload) {
        try {
            return jsonMapper.readValue(decompressedPayload, AggregatedTpmObject.class);
        } catch (IOException e) {
            throw new ApplicationException("Can't deserialize AggregatedTpmObject: ", e);
        }
    }

    /**
     * Same wrapping as deserialization, so a serialization failure stops the build rather than
     * writing an incomplete .DEP entry.
     */
    private byte[] serializeDepFileItems(List<DepFileItem> depFileItems) {
        try {
            return jsonMapper.writeValueAsBytes(depFileItems);
        } catch (JsonProcessingException e) {
            throw new ApplicationException("Can't serialize depFilesPayload: ", e);
        }
    }

    /**
     * The byte array is read only after the try-with-resources has closed the zip stream. Closing
     * writes the zip's central directory, and reading earlier would give an incomplete archive.
     */
    private byte[] buildArchive(Map<String, byte[]> fileNameToContentMap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(baos)) {
                for (Map.Entry<String, byte[]> e : fileNameToContentMap.entrySet()) {
                    addFile(zos, e.getKey(), e.getValue());
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new ApplicationException("Can't build archive: ", e);
        }
    }

    /**
     * Streams the old archive into a new one. Only entry names are kept for copied entries.
     * Replaced paths are skipped on copy and appended at the end, so they move to the end of the
     * archive.
     */
    private byte[] replaceFilesInArchive(byte[] existingArchive, Map<String, byte[]> fileNameToContentMap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (
                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(existingArchive));
                ZipOutputStream zos = new ZipOutputStream(baos)
            ) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (fileNameToContentMap.containsKey(entryName)) {
                        continue;
                    }
                    zos.putNextEntry(new ZipEntry(entryName));
                    // transferTo copies only the current entry's bytes, because the zip input
                    // stream reports end of data at the entry boundary.
                    zis.transferTo(zos);
                    zos.closeEntry();
                }
                for (Map.Entry<String, byte[]> e : fileNameToContentMap.entrySet()) {
                    zos.putNextEntry(new ZipEntry(e.getKey()));
                    zos.write(e.getValue());
                    zos.closeEntry();
                }
            }
            // Taken after both streams are closed, for the same central-directory reason as in
            // buildArchive.
            return baos.toByteArray();
        } catch (IOException e) {
            throw new ApplicationException("Can't replace files in archive", e);
        }
    }

    private void addFile(ZipOutputStream zos, String entryName, byte[] content) throws IOException {
        ZipEntry ze = new ZipEntry(entryName);
        zos.putNextEntry(ze);
        // Null or empty content still yields an entry, just an empty one, instead of failing.
        if (content != null && content.length > 0) {
            zos.write(content);
        }
        zos.closeEntry();
    }

    /**
     * One line of a .DEP file, pairing an artifact id with its artifact type code. Jackson writes
     * its two components as the JSON fields id and artifactType.
     */
    private record DepFileItem(String id, String artifactType) {}
}
