/*
 * Builds searchable text for one iflow tracked object and stores it as a parent entry with two
 * typed embedding rows, inserting new rows or updating existing ones. The call runs in this order:
 * check the database type, optionally open a batch session, fetch the simplified iflow payload,
 * look up external configuration values, merge them into the payload, then normalize it into three
 * texts. The verbose text goes on the parent entry, and the message-flow and process-logic texts
 * become the two embedding rows. A missing payload or a failed normalization writes nothing, while
 * a failed merge falls back to the unmerged payload.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationMerger;
import com.garravan.irt.changetracking.iflowconfiguration.IFlowConfigurationRetriever;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.embeddingsearch.EmbeddingType;
import com.garravan.irt.common.model.embeddingsearch.IflowEmbeddingStatus;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEmbedding;
import com.garravan.irt.common.model.embeddingsearch.IflowSearchContentEntry;
import com.garravan.irt.dao.daowrapper.IflowSearchContentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentEmbeddingDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.iflowsearchcontent.domain.BpmnIFlowStreamNormalizer;
import com.garravan.irt.service.iflowsearchcontent.domain.NormalizationResult;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.persistence.IflowEmbeddingPersistenceService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.Normalizer;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowSearchContentGenerationService {

    /**
     * Checked on each persist call; any value other than "postgresql", ignoring case, makes the
     * call throw before any work is done.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    private final IFlowConfigurationMerger iFlowConfigurationMerger;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowConfigurationRetriever iFlowConfigurationRetriever;
    private final CpiObjectService cpiObjectService;
    private final IflowSearchContentDao iflowSearchContentDao;
    private final IflowSearchContentEmbeddingDao iflowSearchContentEmbeddingDao;
    private final IflowEmbeddingPersistenceService iflowEmbeddingPersistenceService;

    /**
     * Built here rather than injected, so one instance is shared by every call on this bean.
     */
    private final BpmnIFlowStreamNormalizer bpmnIFlowStreamNormalizer = new BpmnIFlowStreamNormalizer();

    @Transactional
    public void persistSingleIflowSearchContent(TrackedObject trackedObject, String agentId, String organizationId, boolean batchMode) {
        // This runs outside the try block, so its IllegalStateException reaches the caller, unlike
        // every later failure, which is only logged.
        validateDatabaseType();
        log.debug("#persistSingleIflowSearchContent: groupId={}, agentId={}, organizationId={}, batchMode={}",
            trackedObject.getGroupId(), agentId, organizationId, batchMode);

        try {
            if (batchMode) {
                // The batch session is opened before any lookups, and the same batchMode flag is
                // passed on to the configuration tracked-object search and the
                // external-configuration read.
                iflowSearchContentDao.initBatchSession();
            }

            NormalizationResult normalizationResult = buildNormalizationResult(
                trackedObject,
                agentId,
                organizationId,
                batchMode
            );

            // A null result covers both a payload that could not be fetched and any exception
            // thrown while building or normalizing it.
            if (normalizationResult == null) {
                log.warn("No embedding enqueued for trackedObjectId={}, organizationId={}", trackedObject.getGroupId(), organizationId);
                return;
            }

            IflowSearchContentEntry newEntry = createIflowSearchContentEntry(trackedObject, normalizationResult, agentId, organizationId);

            // The existing entry is matched on groupId, agentId and organizationId and is loaded
            // with its embeddings, so the per-type upsert can find rows to update.
            IflowSearchContentEntry existingEntry = iflowEmbeddingPersistenceService.getExistingIflowSearchContentEntryWithEmbeddingLinks(
                trackedObject.getGroupId(),
                agentId,
                organizationId
            );

            upsertIflowSearchContentEntry(newEntry, existingEntry, normalizationResult, agentId, organizationId);

            log.debug("#normalizeSingle completed | groupId={}, agentId={}, organizationId={}",
                trackedObject.getGroupId(), agentId, organizationId);
        } catch (Exception ex) {
            // Exceptions are logged and not rethrown, so the caller sees a normal return even when
            // nothing was stored.
            log.error("Error normalizing groupId={}, organizationId={}, message={}",
                trackedObject.getGroupId(), organizationId, ex.getMessage(), ex);
        }
    }

    private void upsertIflowSearchContentEntry(
        IflowSearchContentEntry newEntry,
        IflowSearchContentEntry existingEntry,
        NormalizationResult normalizationResult,
        String agentId,
        String organizationId
    ) {
        // The returned entry is either the freshly inserted one or the stored one, and its id
        // becomes the parent id of both embeddings.
        IflowSearchContentEntry iflowSearchContentEntry = upsertIflowSearchContentEntryParent(newEntry, existingEntry);

        IflowSearchContentEmbedding messageFlowEmbedding = createIflowSearchContentEmbedding(
            iflowSearchContentEntry.getId(),
            normalizationResult.messageFlowsNormalizedText(),
            EmbeddingType.MESSAGE_FLOW,
            agentId,
            organizationId
        );
        upsertIflowSearchContentEmbeddingPerType(iflowSearchContentEntry, messageFlowEmbedding);

        IflowSearchContentEmbedding processLogicEmbedding = createIflowSearchContentEmbedding(
            iflowSearchContentEntry.getId(),
            normalizationResult.iflowStructureNormalizedText(),
            EmbeddingType.PROCESS_LOGIC,
            agentId,
            organizationId
        );
        upsertIflowSearchContentEmbeddingPerType(iflowSearchContentEntry, processLogicEmbedding);
    }

    /**
     * Writes only when needed: inserts when nothing is stored, updates when the normalized
     * descriptions differ, and otherwise leaves the row untouched. When an update is made, the raw
     * new text is stored, not its comparison form.
     */
    private IflowSearchContentEntry upsertIflowSearchContentEntryParent(
        IflowSearchContentEntry newEntry,
        IflowSearchContentEntry existingEntry) {
        if (existingEntry == null) {
            iflowSearchContentDao.insert(newEntry);
            return newEntry;
        }

        String existingNormalizedDescription = normalizeForComparison(existingEntry.getNormalizedDescription());
        String newNormalizedDescription = normalizeForComparison(newEntry.getNormalizedDescription());
        // Both null counts as unchanged and a null on exactly one side counts as changed; for
        // example, a stored "a  b" and a new "a b" compare equal, so no update is issued.
        boolean normalizedDescriptionChanged = existingNormalizedDescription == null
            ? newNormalizedDescription != null
            : !existingNormalizedDescription.equals(newNormalizedDescription);

        if (normalizedDescriptionChanged) {
            existingEntry.setNormalizedDescription(newEntry.getNormalizedDescription());
            iflowSearchContentDao.update(existingEntry);
        }

        return existingEntry;
    }

    private void upsertIflowSearchContentEmbeddingPerType(
        IflowSearchContentEntry persistedEntry,
        IflowSearchContentEmbedding newEmbedding) {
        // The index is rebuilt on each call from the entry's loaded embeddings, so an entry with
        // no embedding list inserts both types.
        Map<EmbeddingType, IflowSearchContentEmbedding> existingEmbeddingsByType = indexExistingEmbeddingsByType(persistedEntry);
        IflowSearchContentEmbedding existingEmbedding = existingEmbeddingsByType.get(newEmbedding.getEmbeddingType());

        if (existingEmbedding == null) {
            iflowSearchContentEmbeddingDao.insert(newEmbedding);
            return;
        }

        String normalizedExistingDescription = normalizeForComparison(existingEmbedding.getDescription());
        String normalizedNewDescription = normalizeForComparison(newEmbedding.getDescription());

        boolean descriptionChanged = normalizedExistingDescription == null
            ? normalizedNewDescription != null
            : !normalizedExistingDescription.equals(normalizedNewDescription);

        if (!descriptionChanged) {
            return;
        }

        // The update reuses the stored row's id but writes the new object in full, so the status
        // becomes PENDING along with the new description.
        newEmbedding.setId(existingEmbedding.getId());
        iflowSearchContentEmbeddingDao.update(newEmbedding);
    }

    /**
     * Produces a comparison key only. Example: "Foo\r\n\tBar  " becomes "Foo   Bar  " once control
     * characters are replaced, then "Foo Bar " after whitespace is collapsed, and "Foo Bar" after
     * trimming. NFKC also folds compatibility forms, such as the ligature "ﬁ" into "fi". Null
     * input returns null, which the callers treat specially.
     */
    private String normalizeForComparison(String input) {
        if (input == null) {
            return null;
        }

        // Normalize Unicode to reduce canonical equivalent differences
        String normalizedText = Normalizer.normalize(input, Normalizer.Form.NFKC);

        // Normalize line breaks and other control characters
        normalizedText = normalizedText.replaceAll("\\p{Cntrl}", " ");
        normalizedText = normalizedText.replaceAll("[\\r\\n\\t]", " ");

        // Collapse multiple whitespaces into single space
        normalizedText = normalizedText.replaceAll("\\s+", " ");

        // Trim
        normalizedText = normalizedText.trim();

        return normalizedText;
    }

    private Map<EmbeddingType, IflowSearchContentEmbedding> indexExistingEmbeddingsByType(IflowSearchContentEntry existingEntry) {
        Map<EmbeddingType, IflowSearchContentEmbedding> embeddingsByType = new EnumMap<>(EmbeddingType.class);
        if (existingEntry.getEmbeddings() == null) {
            return embeddingsByType;
        }
        for (IflowSearchContentEmbedding existingEmbedding : existingEntry.getEmbeddings()) {
            // If two embeddings share a type, the one later in the list wins.
            embeddingsByType.put(existingEmbedding.getEmbeddingType(), existingEmbedding);
        }
        return embeddingsByType;
    }

    private IflowSearchContentEmbedding createIflowSearchContentEmbedding(
        String iflowSearchContentId,
        String embeddingNormalizationDescription,
        EmbeddingType embeddingType,
        String agentId,
        String organizationId
    ) {
        IflowSearchContentEmbedding embedding = new IflowSearchContentEmbedding();
        // Every embedding built here starts as PENDING, whether it is later inserted or used to
        // update a stored row.
        embedding.setStatus(IflowEmbeddingStatus.PENDING);
        embedding.setEmbeddingType(embeddingType);
        embedding.setIflowSearchContentId(iflowSearchContentId);
        embedding.setOrganizationId(organizationId);
        embedding.setAgentId(agentId);
        embedding.setDescription(embeddingNormalizationDescription);
        return embedding;
    }

    private NormalizationResult buildNormalizationResult(TrackedObject trackedObject, String agentId, String organizationId, boolean batchMode) {
        try {
            log.debug("Proceed to normalize BPMN '{}' | trackedObjectId={}", trackedObject.getName(), trackedObject.getId());

            // A fetch failure is already logged inside the try method, so null just ends the
            // build.
            var simplifiedIflow = tryGetSimplifiedIflowPayload(organizationId, trackedObject.getId());
            if (simplifiedIflow == null) {
                return null;
            }

            TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(
                organizationId,
                agentId,
                trackedObject.getId(),
                batchMode
            );

            // If no configuration tracked object exists, the list is empty. The merge is still
            // called with it, and the parameter map passed to the normalizer is empty.
            List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationTrackedObject == null ? Collections.emptyList() : iFlowConfigurationRetriever.getIFlowExternalConfigurationsFromDB(
                iFlowConfigurationTrackedObject,
                batchMode
            );

            byte[] payloadWithExternalParams = tryUpdatePayloadWithExternalParameters(
                simplifiedIflow.getRight().toByteArray(),
                cpiExternalConfigurations,
                trackedObject.getId()
            );

            // Collectors.toMap throws on a duplicate parameter key or a null value. The catch
            // below turns that into a null result, so nothing is stored for this object.
            Map<String, String> parameterKeyToValue = cpiExternalConfigurations.stream()
                .collect(Collectors.toMap(CpiExternalConfiguration::getParameterKey, CpiExternalConfiguration::getParameterValue));

            return bpmnIFlowStreamNormalizer.normalize(
                new ByteArrayInputStream(payloadWithExternalParams),
                parameterKeyToValue
            );
        } catch (Exception ex) {
            log.warn("Failed to normalize groupId={} | message={}", trackedObject.getGroupId(), ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Falls back to the untouched payload on any merge failure, so normalization still runs, just
     * without the external values. The warning logs only the message, not the stack trace.
     */
    public byte[] tryUpdatePayloadWithExternalParameters(
        byte[] originalPayload,
        List<CpiExternalConfiguration> cpiExternalConfigurations,
        String trackedObjectId) {
        try {
            return iFlowConfigurationMerger.updateValuesOfCpiExternalConfigurationsInPayload(
                originalPayload,
                cpiExternalConfigurations
            );
        } catch (Exception transformationException) {
            log.warn("Failed to apply external CPI configuration values. Proceeding without applying overrides.  objectId={}, msg={}",
                trackedObjectId, transformationException.getMessage());
            return originalPayload;
        }
    }

    /**
     * Any exception from the payload service becomes a null return, which the caller treats as
     * "skip this object".
     */
    public MutablePair<String, ByteArrayOutputStream> tryGetSimplifiedIflowPayload(String organizationId, String trackedObjectId) {
        try {
            return cpiObjectService.getSimplifiedIFlowPayload(organizationId, trackedObjectId);
        } catch (Exception payloadException) {
            log.warn("Failed to retrieve simplified IFlow payload. objectId={}, msg={}",
                trackedObjectId, payloadException.getMessage());
            return null;
        }
    }

    private IflowSearchContentEntry createIflowSearchContentEntry(
        TrackedObject trackedObject,
        NormalizationResult normalizationResult,
        String agentId,
        String organizationId
    ) {
        IflowSearchContentEntry iflowSearchContentEntry = new IflowSearchContentEntry();
        iflowSearchContentEntry.setGroupId(trackedObject.getGroupId());
        // Every entry is stamped with this same fixed model name.
        iflowSearchContentEntry.setModelName("text-embedding-3-large");
        // The parent entry holds the verbose text, while the two embeddings hold the message-flow
        // and structure texts.
        iflowSearchContentEntry.setNormalizedDescription(normalizationResult.verboseNormalizedText());
        iflowSearchContentEntry.setAgentId(agentId);
        iflowSearchContentEntry.setOrganizationId(organizationId);
        return iflowSearchContentEntry;
    }

    private void validateDatabaseType() {
        // The comparison ignores case and is constant-first, so a null property value also fails
        // the check rather than throwing a NullPointerException.
        if (!"postgresql".equalsIgnoreCase(databaseType)) {
            throw new IllegalStateException("IFlow Search Content persistence is available only for PostgreSQL db with enabled vector extension");
        }
    }
}
