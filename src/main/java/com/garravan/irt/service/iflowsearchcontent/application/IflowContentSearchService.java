/*
 * Answers iFlow content searches for one agent and organization by turning a request into query
 * text and trying exact, then fuzzy, then vector-similarity lookups, returning the matching CPI
 * iFlow tracked objects. searchTopK drives the flow. Tokens pulled from the query by the static
 * patterns go first to an exact-part lookup, then to a trigram lookup. Only when neither finds
 * anything, or no tokens were found, does it embed the query and run a full nearest-neighbour
 * search. Every path ends in resolveTrackedObjects, which loads the objects, orders them by the
 * given group ids and enriches them; searchTrackedObjects adds totals and page counts on top.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.embeddingsearch.HitRow;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentDao;
import com.garravan.irt.dao.daowrapper.IflowSearchContentEmbeddingDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.agent.AgentValidator;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.client.OpenAIEmbeddingClient;
import com.garravan.irt.service.iflowsearchcontent.infrastructure.web.dto.BpmnSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class IflowContentSearchService {

    /**
     * Exclusive upper bound on hit distance in the full semantic search: a hit at 0.65 is kept,
     * one at 0.70 is dropped. Candidates re-ranked in runSemanticComparisonWithin are not filtered
     * by it.
     */
    private static final double SEMANTIC_DISTANCE_THRESHOLD = 0.70;

    /**
     * Passed unchanged to the trigram lookup as its threshold argument; it only comes into play
     * when the exact part lookup found nothing.
     */
    private static final double TRIGRAM_THRESHOLD = 0.40;

    /**
     * Matches BPMN element ids such as ServiceTask_12; the prefix must be followed by digits and a
     * word boundary, so ServiceTask_abc is ignored. The whole match, prefix included, becomes a
     * token.
     */
    private static final Pattern BPMN_ID_PATTERN = Pattern.compile(
        "\\b(?:CallActivity_|Participant_Process_|Participant_|ServiceTask_|Process_|MessageFlow_|SequenceFlow_|StartEvent_|EndEvent_|SubProcess_|Documentation_|messageEventDefinition_|MessageEventDefinition_)(\\d+)\\b"
    );

    /**
     * Captures header.name, header.value, property.name or property.value assignments
     * case-insensitively; the value is double-quoted (group 3), single-quoted (group 4) or a bare
     * run of letters, digits and . _ - / (group 5).
     */
    private static final Pattern HEADER_OR_PROPERTY_NAME_VALUE_EQUALS_PATTERN = Pattern.compile(
        "(?i)\\b(header|property)\\.(name|value)\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([A-Za-z0-9._\\-/]+))"
    );

    /**
     * Same shape as the header/property pattern, so values land in groups 3 to 5 the same way and
     * populateExpectedTokens can serve both.
     */
    private static final Pattern PARAMETER_NAME_VALUE_EQUALS_PATTERN = Pattern.compile(
        "(?i)\\b(parameter)\\.(name|value)\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([A-Za-z0-9._\\-/]+))"
    );

    /**
     * Group 1 holds only the value after id=, quotes stripped, e.g. id="Flow_7" yields Flow_7; a
     * bare value stops at the first character outside letters, digits and . _ -.
     */
    private static final Pattern ID_EQUALS_PATTERN = Pattern.compile(
        "(?i)\\bid\\s*=\\s*[\"']?([A-Za-z0-9._\\-]+)[\"']?"
    );

    /**
     * The value of match= lands in group 1, 2 or 3 depending on double quotes, single quotes or
     * none.
     */
    private static final Pattern MATCH_PATTERN = Pattern.compile(
        "(?i)\\bmatch\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)'|([A-Za-z0-9._\\-/]+))"
    );

    /**
     * Finds file names ending in one of the listed extensions; the reluctant prefix starts at the
     * earliest allowed character, so "see mapping/a.xsl" yields mapping/a.xsl.
     */
    private static final Pattern FILE_PATTERN = Pattern.compile(
        "(?i)[A-Za-z0-9._|/\\-]+?\\.(groovy|json|js|pem|jks|xsltmap|xslt|crt|pfx|xslx|xsl|xsd|cer|keystoree|dmx|xml|wsdl|iflw|jar|bpmn2|bpmn|csv|txt|yaml|yml|zip|gz|tar|sql|mapping|html|md|vm|properties|config)"
    );

    /**
     * Empty by default. A blank key turns off every embedding call: exact and fuzzy hits are
     * returned without re-ranking, and a query with neither returns an empty list.
     */
    @Value("${irt.ctt.cpi.bpmn-search.api-key:}")
    private String apiKey;

    /**
     * Null unless configured; when set it overrides the request's limit, both for the lookups and
     * for the page count.
     */
    @Value("${irt.ctt.cpi.bpmn-search.resuls-limit:#{null}}")
    private Integer searchLimit;

    private final IflowSearchContentDao iflowSearchContentDao;
    private final IflowSearchContentEmbeddingDao iflowSearchContentEmbeddingDao;
    private final OpenAIEmbeddingClient openAIEmbeddingClient;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * The request is validated and normalized before the query text is built, so both the tokens
     * and the embedding see the normalized text. Any exception, including a validation failure, is
     * rethrown as ApplicationException carrying the original message.
     */
    public List<TrackedObject> searchTopK(BpmnSearchRequest bpmnSearchRequest,
                                          String agentId,
                                          String organizationId,
                                          boolean batchMode) {
        try {
            log.debug("#searchTopK: bpmnSearchRequest={} | agentId={} | organizationId={} | batchMode={}",
                bpmnSearchRequest, agentId, organizationId, batchMode);

            // The agent is loaded and checked first, so an agent without the feature fails before
            // any query or embedding call is made.
            Agent agent = agentDao.getById(agentId, batchMode);
            AgentValidator.validateIfIFlowSearchContentIsEnabledInAgent(agent);

            bpmnSearchRequest.validate();
            bpmnSearchRequest.normalize();

            String query = bpmnSearchRequest.buildEmbeddingQueryText();

            // Example: with the property set to 20, a request limit of 5 is ignored; with the
            // property unset, 5 is used.
            int limit = Optional.ofNullable(searchLimit).isEmpty()
                ? bpmnSearchRequest.getLimit()
                : searchLimit;

            // Example: ServiceTask_12 uses a.groovy with header.name="X" yields ServiceTask_12,
            // a.groovy and header.name:X.
            List<String> extractedTokens = extractQueryExactInformation(query);

            if (!extractedTokens.isEmpty()) {
                List<String> partMatches = iflowSearchContentDao.findGroupIdsByExactPartsMatching(
                    extractedTokens,
                    agentId,
                    organizationId,
                    limit
                );

                log.debug("exactPartMatches count={} | ids={}", partMatches.size(), partMatches);

                // A non-empty exact result ends the search here: neither the fuzzy nor the full
                // semantic search is tried.
                if (CollectionUtils.isNotEmpty(partMatches)) {
                    // Without an API key the exact matches are returned in the order the DAO
                    // produced.
                    if (StringUtils.isBlank(apiKey)) {
                        return resolveTrackedObjects(new ArrayList<>(partMatches), agentId, organizationId, batchMode);
                    }

                    // With a key, the exact candidates are re-ranked by embedding distance; a
                    // candidate with no hit row drops out of the result.
                    return runSemanticComparisonWithin(partMatches, query, limit, agentId, organizationId, batchMode);
                }

                List<String> fuzzyMatches = iflowSearchContentDao.findGroupIdsByTrigramSimilarity(
                    extractedTokens,
                    TRIGRAM_THRESHOLD,
                    agentId,
                    organizationId,
                    limit
                );

                log.debug("proceed to capture fuzzy matches count={} | ids={}", fuzzyMatches.size(), fuzzyMatches);

                // Fuzzy matches are never re-ranked, even when an API key is set.
                if (CollectionUtils.isNotEmpty(fuzzyMatches)) {
                    return resolveTrackedObjects(new ArrayList<>(fuzzyMatches), agentId, organizationId, batchMode);
                }
            }

            // Reached when no tokens were found or both token lookups came back empty.
            if (StringUtils.isBlank(apiKey)) {
                return Collections.emptyList();
            }

            return runSemanticSearch(query, limit, agentId, organizationId, batchMode);

        } catch (Exception exception) {
            throw new ApplicationException("Failed to execute embedding search msg=" + exception.getMessage(), exception);
        }
    }

    /**
     * The list from searchTopK is not cut to a page, so totalCountOfObjects is the full result
     * size.
     */
    public CttTrackedObjectsSearchResult searchTrackedObjects(BpmnSearchRequest bpmnSearchRequest, String agentId, String organizationId, boolean batchMode) {
        try {
            List<TrackedObject> matchedTrackedObjects = searchTopK(bpmnSearchRequest, agentId, organizationId, batchMode);
            return getTrackedObjectsSearchResult(bpmnSearchRequest, matchedTrackedObjects);
        } catch (Exception exception) {
            throw new ApplicationException("Failed to execute tracked objects search", exception);
        }
    }

    public boolean iflowSearchContentTableExists() {
        return iflowSearchContentDao.iflowSearchContentTableExists();
    }

    private CttTrackedObjectsSearchResult getTrackedObjectsSearchResult(
        BpmnSearchRequest bpmnSearchRequest,
        List<TrackedObject> matchedTrackedObjects
    ) {
        int totalCountOfObjects = matchedTrackedObjects.size();
        int limit = Optional.ofNullable(searchLimit).isEmpty() ? bpmnSearchRequest.getLimit() : searchLimit;
        // Pages of size limit, rounded up: 23 objects with limit 10 give 3 pages, and 0 objects
        // give 0.
        int countOfPages = (int) Math.ceil((double) totalCountOfObjects / limit);

        CttTrackedObjectsSearchResult result = new CttTrackedObjectsSearchResult();
        result.setTotalCountOfObjects(totalCountOfObjects);
        result.setCountOfPages(countOfPages);
        result.setTrackedObjects(matchedTrackedObjects);
        return result;
    }

    /**
     * Embeds the query and asks the embedding DAO for the nearest rows among the exact-match
     * candidates only; unlike the full search, no distance cut-off is applied.
     */
    private List<TrackedObject> runSemanticComparisonWithin(
        List<String> candidateGroupIds,
        String query,
        int limit,
        String agentId,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("#runSemanticComparisonWithin: candidateIds size={} | ids={}", candidateGroupIds.size(), candidateGroupIds);

        long embeddingStartTime = System.currentTimeMillis();
        float[] queryEmbeddingVector = openAIEmbeddingClient.embed(query);
        long embeddingDuration = System.currentTimeMillis() - embeddingStartTime;
        log.debug("queryEmbedding generated | durationMs={}", embeddingDuration);

        String queryLiteralVector = toPgVectorLiteral(queryEmbeddingVector);

        long semanticQueryStartTime = System.currentTimeMillis();
        List<HitRow> hitRows = iflowSearchContentEmbeddingDao.searchTopK(
            queryLiteralVector,
            candidateGroupIds,
            agentId,
            organizationId,
            limit
        );
        long semanticQueryDuration = System.currentTimeMillis() - semanticQueryStartTime;
        log.debug("semanticDistanceQuery done | hitRows={} | durationMs={}", hitRows, semanticQueryDuration);

        // A group can own several embedding rows; distinct keeps each group's first occurrence, so
        // the order of hitRows sets the final ranking.
        List<String> sortedCandidateGroupIds = hitRows.stream()
            .map(HitRow::getGroupId)
            .distinct()
            .toList();

        log.debug("sortedCandidateGroupIds={}", sortedCandidateGroupIds);

        List<TrackedObject> primaryMatchedObjects = resolveTrackedObjects(sortedCandidateGroupIds, agentId, organizationId, batchMode);
        log.debug("primaryMatchedObjects size={} | limit={}", primaryMatchedObjects.size(), limit);
        return primaryMatchedObjects;
    }

    // Collects exact tokens (BPMN ids, file names, id/match values, header/property/parameter pairs) from the query
    private static List<String> extractQueryExactInformation(String query) {
        // Tokens are appended pattern by pattern in a fixed order and are not deduplicated, so a
        // value caught by two patterns appears twice. An empty list sends searchTopK straight to
        // the semantic search.
        List<String> extractedTokens = new ArrayList<>();
        Matcher bpmnIdsMatcher = BPMN_ID_PATTERN.matcher(query);

        while (bpmnIdsMatcher.find()) {
            extractedTokens.add(bpmnIdsMatcher.group(0));
        }

        Matcher fileMatcher = FILE_PATTERN.matcher(query);
        while (fileMatcher.find()) {
            extractedTokens.add(fileMatcher.group(0));
        }

        Matcher idEqualsMatcher = ID_EQUALS_PATTERN.matcher(query);
        while (idEqualsMatcher.find()) {
            extractedTokens.add(idEqualsMatcher.group(1));
        }

        Matcher matchEqualsMatcher = MATCH_PATTERN.matcher(query);
        while (matchEqualsMatcher.find()) {
            String extractedMatchValue;
            // Exactly one of the three groups is set per match, depending on the quoting used.
            if (matchEqualsMatcher.group(1) != null) {
                extractedMatchValue = matchEqualsMatcher.group(1);
            } else if (matchEqualsMatcher.group(2) != null) {
                extractedMatchValue = matchEqualsMatcher.group(2);
            } else {
                extractedMatchValue = matchEqualsMatcher.group(3);
            }
            extractedTokens.add(extractedMatchValue);
        }

        Matcher headerPropertyMatcher = HEADER_OR_PROPERTY_NAME_VALUE_EQUALS_PATTERN.matcher(query);
        populateExpectedTokens(extractedTokens, headerPropertyMatcher);

        Matcher parameterMatcher = PARAMETER_NAME_VALUE_EQUALS_PATTERN.matcher(query);
        populateExpectedTokens(extractedTokens, parameterMatcher);

        return extractedTokens;
    }

    private static void populateExpectedTokens(List<String> extractedTokens, Matcher matcher) {
        while (matcher.find()) {
            // Type and field are lower-cased, so HEADER.Name=x and header.name=x both give
            // header.name:x; the value keeps its case.
            String targetType = matcher.group(1).toLowerCase();
            String targetField = matcher.group(2).toLowerCase();
            String extractedValue = matcher.group(3) != null
                ? matcher.group(3)
                : matcher.group(4) != null ? matcher.group(4) : matcher.group(5);
            extractedTokens.add(targetType + "." + targetField + ":" + extractedValue);
        }
    }

    // Formats the vector as a pgvector literal, e.g. [0.1,0.2]
    private static String toPgVectorLiteral(float[] vector) {
        // Eight characters per element is only an initial capacity. Each float is written in
        // Float.toString form, and an empty vector gives [].
        StringBuilder builder = new StringBuilder(vector.length * 8);
        builder.append('[');

        for (int index = 0; index < vector.length; index++) {
            if (index > 0) {
                builder.append(',');
            }
            builder.append(vector[index]);
        }

        builder.append(']');
        return builder.toString();
    }


    private List<TrackedObject> runSemanticSearch(String query,
                                                  int limit,
                                                  String agentId,
                                                  String organizationId,
                                                  boolean batchMode) {
        long embeddingStartTime = System.currentTimeMillis();
        float[] queryEmbeddingVector = openAIEmbeddingClient.embed(query);
        long embeddingDuration = System.currentTimeMillis() - embeddingStartTime;
        log.debug("queryEmbedding generated in full semantic search | durationMs={}", embeddingDuration);

        String queryLiteralVector = toPgVectorLiteral(queryEmbeddingVector);
        return runSemanticSearchWithLiteral(queryLiteralVector, limit, agentId, organizationId, batchMode);
    }

    private List<TrackedObject> runSemanticSearchWithLiteral(String literalVector,
                                                             int limit,
                                                             String agentId,
                                                             String organizationId,
                                                             boolean batchMode) {

        long semanticQueryStartTime = System.currentTimeMillis();
        // null takes the candidate-ids slot, where runSemanticComparisonWithin passes its
        // exact-match ids.
        List<HitRow> hitRows = iflowSearchContentEmbeddingDao.searchTopK(
            literalVector,
            null,
            agentId,
            organizationId,
            limit
        );
        long semanticQueryDuration = System.currentTimeMillis() - semanticQueryStartTime;
        log.debug("semanticDistanceQuery full search done | hitRows={} | durationMs={}", hitRows, semanticQueryDuration);

        // Null rows and null distances are dropped first, then rows at or above the threshold;
        // peek only logs what the second filter removes. Group ids are not deduplicated here,
        // unlike in runSemanticComparisonWithin.
        List<HitRow> filteredHitRows = hitRows.stream()
            .filter(hitRow -> Objects.nonNull(hitRow) && Objects.nonNull(hitRow.getDistance()))
            .peek(hitRow -> {
                if (hitRow.getDistance() >= SEMANTIC_DISTANCE_THRESHOLD) {
                    log.debug("semanticDistanceQuery filteredOut distance={} groupId={}",
                        hitRow.getDistance(), hitRow.getGroupId());
                }
            })
            .filter(hitRow -> hitRow.getDistance() < SEMANTIC_DISTANCE_THRESHOLD)
            .toList();

        List<String> groupIds = filteredHitRows.stream().map(HitRow::getGroupId).toList();
        return resolveTrackedObjects(groupIds, agentId, organizationId, batchMode);
    }

    private List<TrackedObject> resolveTrackedObjects(List<String> groupIds,
                                                      String agentId,
                                                      String organizationId,
                                                      boolean batchMode) {
        // Null or empty input returns an empty list without querying the DAO.
        if (CollectionUtils.isEmpty(groupIds)) {
            return Collections.emptyList();
        }

        // Only the latest, non-deleted CPI iFlow objects of this agent and organization are
        // loaded.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);

        if (CollectionUtils.isNotEmpty(groupIds)) {
            trackedObjectSearchCriteria.setGroupIds(groupIds);
        }

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(groupIds)) {
            return trackedObjects;
        }

        // Keep the order of the given group ids
        Map<String, Integer> groupIdOrderIndexMap = new HashMap<>();
        for (int index = 0; index < groupIds.size(); index++) {
            String groupId = groupIds.get(index);
            // If a group id repeats, its last position is the one kept.
            groupIdOrderIndexMap.put(groupId, index);
        }

        // Example: ids [g3, g1] put g3's objects before g1's. List.sort is stable, so objects
        // sharing a group keep the DAO order.
        trackedObjects.sort(
            (firstTrackedObject, secondTrackedObject) -> {
                Integer firstIndex = groupIdOrderIndexMap.get(firstTrackedObject.getGroupId());
                Integer secondIndex = groupIdOrderIndexMap.get(secondTrackedObject.getGroupId());
                return firstIndex.compareTo(secondIndex);
            }
        );

        // Enrichment runs after sorting and only on the returned objects: UI details first, then
        // ticket counts, then tags.
        trackedObjectModelInitializationService.fillAdditionalInformationForUI(trackedObjects, organizationId, batchMode);
        trackedObjectSearchService.findCountOfTickets(trackedObjects, batchMode);
        trackedObjectModelInitializationService.initTags(trackedObjects, organizationId, batchMode);
        return trackedObjects;
    }

}
