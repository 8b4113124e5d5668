/*
 * Reads an integration-flow XML document in one StAX pass and turns it into a JSON model plus
 * three plain-text descriptions meant for embedding. normalize drives the pass and sends start,
 * text and end events to three handlers. The handlers record their state in one
 * BpmnParsingContext: open participant, message-flow, process, step and subprocess scopes,
 * collected fields, and the output arrays. When the stream ends, buildNormalizationResult places
 * those arrays under one root node, and populateNormalizedDescriptionLines walks that root to
 * write pipe-separated lines, with per-step and per-adapter helpers turning settings into
 * sentences. Each call builds its own context, so an instance keeps no parse state between calls.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.irt.common.exception.ApplicationException;

import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Single-pass BPMN extractor + normalizer + embedding-text builder.
 */
@Slf4j
public final class BpmnIFlowStreamNormalizer {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{([^}]+)}}");

    /**
     * Upper bound, counted in UTF-16 chars, that truncateEmbeddingTextIfNeeded applies to the
     * structure and message-flow texts; the verbose text is never cut.
     */
    private static final int MAXIMUM_NORMALIZED_TEXT_CHARACTERS = 29_000;

    /**
     * Parses the stream and builds the result. The caller's stream is closed here by
     * try-with-resources whatever happens. The external parameter map must be non-null; it is
     * copied into the JSON as given and is not matched against the placeholders found in the XML.
     * Every failure inside the try, including a parse error or a null map, reaches the caller as
     * ApplicationException with the cause attached.
     */
    public NormalizationResult normalize(InputStream xmlStream, Map<String, String> externalizedParametersFromConfig) {
        log.debug("#normalize");

        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        // With namespace processing off, element names are compared as plain strings such as
        // "Process_1", and attr() accepts both a bare and a "prefix:local" attribute name.
        xmlInputFactory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        // Coalescing hands over each run of text as one CHARACTERS event. The handlers trim every
        // chunk before appending it, so without this a space lying on a chunk boundary would be
        // lost and "Hello world" could become "Helloworld".
        xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // no DTDs or external entities, to prevent XXE
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        // Fresh context per call: all scope flags, stacks and output arrays live here and are
        // filled in document order by the three handlers.
        BpmnParsingContext bpmnParsingContext = new BpmnParsingContext();
        XMLStreamReader xmlReader = null;
        // Resources close before the finally block runs, so the input stream is closed first and
        // the reader afterwards.
        try (InputStream stream = xmlStream) {
            xmlReader = xmlInputFactory.createXMLStreamReader(xmlStream);

            // Only start, text and end events matter; comments, processing instructions and other
            // event types fall through the if-chain and are ignored.
            while (xmlReader.hasNext()) {
                int eventType = xmlReader.next();
                if (eventType == XMLStreamConstants.START_ELEMENT) {
                    handleStartElement(xmlReader, bpmnParsingContext);
                } else if (eventType == XMLStreamConstants.CHARACTERS) {
                    handleCharacters(xmlReader, bpmnParsingContext);
                } else if (eventType == XMLStreamConstants.END_ELEMENT) {
                    handleEndElement(xmlReader, bpmnParsingContext);
                }
            }

            // Built inside the try so that failures while assembling the result are wrapped the
            // same way as parse failures.
            return buildNormalizationResult(bpmnParsingContext, externalizedParametersFromConfig);
        } catch (Exception exception) {
            throw new ApplicationException("Failed to parse or normalize simplifiedIFlow XML", exception);
        } finally {
            // Closing the reader is separate from closing the stream, and its failure is only
            // logged, so it never replaces the returned result or an exception already thrown.
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (Exception exception) {
                    log.error("exception occurred while trying to close the xmlReader {}", exception.getMessage(), exception);
                }
            }
        }
    }

    /**
     * Runs once, after the whole document has been read, because the description lines need every
     * participant, step and flow name before any line is written. It fills the root in a fixed key
     * order, builds the three texts from that root and truncates two of them.
     */
    private NormalizationResult buildNormalizationResult(BpmnParsingContext context, Map<String, String> externalizedParametersFromConfig) {
        ObjectMapper mapper = context.getObjectMapper();
        ObjectNode root = context.getNormalizedRootNode();

        // external parameters
        ArrayNode externalParametersArray = mapper.createArrayNode();
        // Each map entry becomes {"name", "value"} in the map's own iteration order. A null value
        // is stored as JSON null and later reads back as the text "null" in the parameter line.
        for (Map.Entry<String, String> entry : externalizedParametersFromConfig.entrySet()) {
            ObjectNode parameterObject = mapper.createObjectNode();
            parameterObject.put("name", entry.getKey());
            parameterObject.put("value", entry.getValue());
            externalParametersArray.add(parameterObject);
        }

        // Credential and certificate names collected during the text pass are plain strings, so
        // toArray stores them as JSON text values in the sets' iteration order.
        ArrayNode credentialsArray = toArray(mapper, context.getCredentialsSet());
        ArrayNode certificatesArray = toArray(mapper, context.getCertificatesSet());

        // The insertion order here is the key order of the serialized root, since Jackson's
        // ObjectNode keeps insertion order. The description pass reads these same keys back, so
        // renaming a key here needs the matching change in populateNormalizedDescriptionLines.
        root.set("iflow", context.getIntegrationFlowNode());
        root.set("collaboration", context.getCollaborationNode());
        root.set("participants", context.getParticipantsArray());
        root.set("message_flows", context.getMessageFlowsArray());

        root.set("resources", context.getResourcesArray());
        root.set("external_parameters", externalParametersArray);
        root.set("credentials", credentialsArray);
        root.set("certificates", certificatesArray);
        root.set("processes", context.getProcessesArray());
        root.set("modelSteps", context.getGlobalModelStepsArray());
        root.set("subprocesses", context.getSubprocessesArray());
        root.set("modelStepIds_flat", context.getGlobalModelStepIdsNode());

        // Insertion-ordered sets keep lines in the order they are generated and drop exact
        // duplicates, so two identical participant or step lines appear only once.
        Set<String> messageFlowsLines = new LinkedHashSet<>();
        Set<String> iflowStructureLines = new LinkedHashSet<>();
        Set<String> verboseDescriptionLines = new LinkedHashSet<>();
        // One walk fills all three sets. The structure and message-flow sets hold subsets of the
        // verbose lines, and each of them also gets a header sentence that the verbose set lacks.
        populateNormalizedDescriptionLines(messageFlowsLines, iflowStructureLines, verboseDescriptionLines, root);

        // The verbose text is returned uncut, whatever its length.
        String verboseNormalizedText = buildMultilineText(verboseDescriptionLines);

        String iflowStructureUntrimmed = buildMultilineText(iflowStructureLines);
        // A missing name gives an empty string through path(); the value is used only in the
        // truncation warning.
        String iflowName = context.getIntegrationFlowNode().path("name").asText();
        String iflowStructureNormalizedText = truncateEmbeddingTextIfNeeded(iflowStructureUntrimmed, iflowName);

        String messageFlowsLinesUntrimmed = buildMultilineText(messageFlowsLines);
        String messageFlowsNormalizedText = truncateEmbeddingTextIfNeeded(messageFlowsLinesUntrimmed, iflowName);

        return new NormalizationResult(root, verboseNormalizedText, iflowStructureNormalizedText, messageFlowsNormalizedText);
    }

    /**
     * Joins lines with newlines, skipping null and empty ones, and trims the end so no newline
     * trails. For example {"a", "", "b"} yields "a\nb", and an empty set yields an empty string.
     */
    private static String buildMultilineText(Set<String> lineSet) {
        StringBuilder outputBuilder = new StringBuilder();
        for (String line : lineSet) {
            if (line == null || line.isEmpty()) {
                continue;
            }
            outputBuilder.append(line).append("\n");
        }
        return outputBuilder.toString().trim();
    }

    /**
     * Cuts the text to its first 29,000 chars and logs a warning with the flow name. A 30,500-char
     * text keeps chars 0 to 28,999 and drops the last 1,500; a text at or below the limit is
     * returned unchanged.
     */
    private String truncateEmbeddingTextIfNeeded(String embeddingNormalizedText, String iflowName) {
        if (embeddingNormalizedText.length() > MAXIMUM_NORMALIZED_TEXT_CHARACTERS) {
            log.warn(
                    "#normalizeText truncated iflow={} originalCharacters={} truncatedTo={}",
                    iflowName, embeddingNormalizedText.length(), MAXIMUM_NORMALIZED_TEXT_CHARACTERS
            );
            return embeddingNormalizedText.substring(0, MAXIMUM_NORMALIZED_TEXT_CHARACTERS);
        }
        return embeddingNormalizedText;
    }

    /**
     * Writes one line per step, "step description|label|stepId:id|semantic", to both the verbose
     * and structure sets. The step's JSON object is found by scanning the whole steps array and
     * normalizing each id before comparing it with stepId, which the caller has already
     * normalized. With no match, the last field is empty and the line ends with a pipe, e.g. "step
     * description|Step 1|stepId:CallActivity_3|".
     */
    private static void addStepSemanticLine(
            Set<String> verboseDescriptionLines,
            Set<String> iflowStructureLines,
            String stepLabel,
            String stepId,
            JsonNode globalStepsArray,
            Function<String, String> normalize
    ) {
        JsonNode matchingStep = null;
        for (JsonNode stepNode : globalStepsArray) {
            if (!stepNode.hasNonNull("id")) {
                continue;
            }
            // Ids are normalized before comparing because stepId came through TextNormalizer; the
            // first matching step wins.
            String normalizedId = normalize.apply(stepNode.get("id").asText());
            if (normalizedId.equals(stepId)) {
                matchingStep = stepNode;
                break;
            }
        }

        List<String> parts = new ArrayList<>();
        parts.add("step description");
        parts.add(stepLabel);
        parts.add("stepId:" + stepId);

        StringBuilder semanticBuilder = new StringBuilder();

        if (matchingStep != null) {
            String activity = null;
            if (matchingStep.has("activityType")) {
                activity = normalize.apply(matchingStep.get("activityType").asText());
            }
            // Each check below compares case-insensitively against a different name, so at most
            // one branch fires even though they are separate ifs; activityHandled records whether
            // any did.
            boolean activityHandled = false;
            if (activity != null) {
                if (activity.equalsIgnoreCase("Enricher")) {
                    activityHandled = true;
                    appendEnricherSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Script")) {
                    activityHandled = true;
                    appendScriptSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Mapping")) {
                    activityHandled = true;
                    appendMappingSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Splitter")) {
                    activityHandled = true;
                    appendSplitterSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Persist")) {
                    activityHandled = true;
                    appendPersistSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Filter")) {
                    activityHandled = true;
                    appendFilterSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("JsonToXmlConverter")) {
                    activityHandled = true;
                    appendJsonToXmlSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("XmlToJsonConverter")) {
                    activityHandled = true;
                    semanticBuilder.append("Converts XML content into JSON.");
                }

                if (activity.equalsIgnoreCase("XmlModifier")) {
                    activityHandled = true;
                    appendXmlModifierSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("ProcessCallElement")) {
                    activityHandled = true;
                    semanticBuilder.append("Invokes a referenced subprocess or integration process. ");
                }

                if (activity.equalsIgnoreCase("DBstorage")) {
                    activityHandled = true;
                    appendDbStorageSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Gather")) {
                    activityHandled = true;
                    appendGatherSemantic(semanticBuilder, matchingStep, normalize);
                }

                if (activity.equalsIgnoreCase("Send")) {
                    activityHandled = true;
                    semanticBuilder.append("Sends a message using an outbound adapter. ");
                }

                if (activity.equalsIgnoreCase("Multicast")) {
                    activityHandled = true;
                    String subActivityType = "";
                    if (matchingStep.has("subActivityType")) {
                        subActivityType = normalize.apply(matchingStep.get("subActivityType").asText());
                    }
                    if (subActivityType.equalsIgnoreCase("parallel")) {
                        semanticBuilder.append("Multicast sends message copies to multiple routes in parallel.");
                    } else if (subActivityType.equalsIgnoreCase("sequential")) {
                        semanticBuilder.append("Multicast sends message copies to multiple routes sequentially.");
                    } else {
                        semanticBuilder.append("Multicast sends message copies to multiple routes.");
                    }
                }

                if (activity.equalsIgnoreCase("ExternalCall")) {
                    activityHandled = true;
                    semanticBuilder.append("Calls external system.");
                }

                // An unrecognised activity name is still written, quoted, e.g. "Activity 'Foo'. ",
                // so every typed step carries its type in the text.
                if (!activityHandled) {
                    semanticBuilder.append("Activity '").append(activity).append("'. ");
                }
            }

            // Read with Jackson's asBoolean, which for a text value accepts only "true"; "1" or
            // "yes" add nothing here, although isTruthyValue elsewhere accepts them. A Persist
            // step with enableEncrypt "true" therefore gets both " (encrypted)" and this sentence.
            if (matchingStep.has("enableEncrypt")) {
                boolean encrypted = matchingStep.get("enableEncrypt").asBoolean();
                if (encrypted) {
                    semanticBuilder.append(" Payload is encrypted. ");
                }
            }
        }

        // The semantic text is trimmed as a whole, so the leading space of " Payload is
        // encrypted." disappears when that sentence stands alone.
        parts.add(semanticBuilder.toString().trim());

        // The same string goes to both sets, so the structure text holds every step line that the
        // verbose text holds.
        verboseDescriptionLines.add(String.join("|", parts));
        iflowStructureLines.add(String.join("|", parts));
    }

    /**
     * Both flags are read with isTruthyValue, so "1", "true" and "yes" count. With both set the
     * text is "XML Modifier removes XML declaration and external DTDs. "; with neither set it is
     * "XML Modifier. ".
     */
    private static void appendXmlModifierSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        boolean removesXmlDeclaration = false;
        if (matchingStep.has("removeXmlDeclaration")) {
            String removeXmlDeclarationValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("removeXmlDeclaration").asText()));
            removesXmlDeclaration = isTruthyValue(removeXmlDeclarationValue);
        }

        boolean removesExternalDtds = false;
        if (matchingStep.has("removeExternalDTDs")) {
            String removeExternalDtdsValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("removeExternalDTDs").asText()));
            removesExternalDtds = isTruthyValue(removeExternalDtdsValue);
        }
        semanticBuilder.append("XML Modifier");
        if (removesXmlDeclaration || removesExternalDtds) {
            semanticBuilder.append(" removes");
            boolean appendedPrevious = false;
            if (removesXmlDeclaration) {
                semanticBuilder.append(" XML declaration");
                appendedPrevious = true;
            }
            if (removesExternalDtds) {
                if (appendedPrevious) {
                    semanticBuilder.append(" and");
                }
                semanticBuilder.append(" external DTDs");
            }
        }

        semanticBuilder.append(". ");
    }

    /**
     * The XPath expression is taken from the wrapContent field. For example, wrapContent "/a/b"
     * with xpathType "Nodelist" gives "Filter message with XPath /a/b and xpath result type
     * Nodelist. ". The " and" is written even when no expression comes before it.
     */
    private static void appendFilterSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        String xpathResultType = "";
        if (matchingStep.has("xpathType")) {
            xpathResultType = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("xpathType").asText()));
        }

        String xpathExpression = "";
        if (matchingStep.has("wrapContent")) {
            xpathExpression = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("wrapContent").asText()));
        }

        semanticBuilder.append("Filter message");

        if (!xpathExpression.isEmpty()) {
            semanticBuilder.append(" with XPath ").append(xpathExpression);
        }

        if (!xpathResultType.isEmpty()) {
            semanticBuilder.append(" and xpath result type ").append(xpathResultType);
        }

        semanticBuilder.append(". ");
    }

    /**
     * Writes nothing at all when neither headers nor properties is a non-empty array, which leaves
     * the step line with an empty last field. Otherwise one fixed sentence is followed by one
     * entry per row, headers first and then properties.
     */
    private static void appendEnricherSemantic(
            StringBuilder semanticBuilder,
            JsonNode matchingStep,
            Function<String, String> normalize
    ) {
        JsonNode headersNode = matchingStep.get("headers");
        JsonNode propertiesNode = matchingStep.get("properties");

        boolean hasHeaders = headersNode != null && headersNode.isArray() && !headersNode.isEmpty();
        boolean hasProperties = propertiesNode != null && propertiesNode.isArray() && !propertiesNode.isEmpty();

        if (!hasHeaders && !hasProperties) {
            return;
        }
        semanticBuilder.append("Modifies the message content by setting headers and exchange properties. ");

        if (hasHeaders) {
            for (JsonNode headerNode : headersNode) {
                processDefinitionEntry(semanticBuilder, headerNode, normalize, true);
            }
        }

        if (hasProperties) {
            for (JsonNode propertyNode : propertiesNode) {
                processDefinitionEntry(semanticBuilder, propertyNode, normalize, false);
            }
        }
    }

    /**
     * Reads one row object built by appendMultiRowFields, matching the keys Action, Name and Value
     * case-insensitively and ignoring non-text values. A row without a name writes nothing. For
     * example {Action:"Create", Name:"orderId", Value:"42"} as a property gives "action:create
     * property.name:orderId property.value:42 , ". With Action "Delete" the value part is left
     * out.
     */
    private static void processDefinitionEntry(
            StringBuilder semanticBuilder,
            JsonNode definitionNode,
            Function<String, String> normalize,
            boolean isHeader
    ) {
        String action = "";
        String name = "";
        String value = "";

        for (Map.Entry<String, JsonNode> entry : definitionNode.properties()) {
            String key = entry.getKey();
            JsonNode valueNode = entry.getValue();
            if (valueNode == null || !valueNode.isTextual()) {
                continue;
            }
            String cleanedValue = sanitizeForPipeSeparatedLine(normalize.apply(valueNode.asText()));
            if (key.equalsIgnoreCase("Action")) {
                action = cleanedValue.toLowerCase();
            } else if (key.equalsIgnoreCase("Name")) {
                name = cleanedValue;
            } else if (key.equalsIgnoreCase("Value")) {
                value = cleanedValue;
            }
        }

        if (name.isEmpty()) {
            return;
        }

        String tokenPrefix = isHeader ? "header" : "property";

        if (!action.isEmpty()) {
            semanticBuilder.append("action:").append(action).append(" ");
        }
        semanticBuilder.append(tokenPrefix)
                .append(".name:")
                .append(name)
                .append(" ");
        if (!value.isEmpty() && !action.equalsIgnoreCase("delete")) {
            semanticBuilder.append(tokenPrefix)
                    .append(".value:")
                    .append(value)
                    .append(" ");
        }
        semanticBuilder.append(", ");
    }

    /**
     * Appends " with id X" from the stepid field, and " (encrypted)" when enableEncrypt is truthy
     * per isTruthyValue. For example, stepid "S1" with enableEncrypt "1" gives "Persists payload
     * to Message Store with id S1 (encrypted). ".
     */
    private static void appendPersistSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        semanticBuilder.append("Persists payload to Message Store");

        if (matchingStep.has("stepid")) {
            String entryIdentifier = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("stepid").asText()));
            if (!entryIdentifier.isEmpty()) {
                semanticBuilder.append(" with id ").append(entryIdentifier);
            }
        }

        if (matchingStep.has("enableEncrypt")) {
            String encryptValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("enableEncrypt").asText()));
            if (isTruthyValue(encryptValue)) {
                semanticBuilder.append(" (encrypted)");
            }
        }

        semanticBuilder.append(". ");
    }

    /**
     * Joins up to three details after "Splits message", with a comma before each detail after the
     * first, then adds one sentence per enabled flag. For example, exprType "XPath", splitType
     * "General" and splitExprValue "//item" give "Splits message using XPath, splitter type
     * General, expression //item. ". With only splitExprValue set, the text is "Splits message
     * expression //item. ".
     */
    private static void appendSplitterSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        semanticBuilder.append("Splits message");

        boolean hasDetail = false;

        if (matchingStep.has("exprType")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("exprType").asText()));
            if (!value.isEmpty()) {
                semanticBuilder.append(" using ").append(value);
                hasDetail = true;
            }
        }

        if (matchingStep.has("splitType")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("splitType").asText()));
            if (!value.isEmpty()) {
                if (hasDetail) {
                    semanticBuilder.append(", splitter type ").append(value);
                } else {
                    semanticBuilder.append(" splitter type ").append(value);
                    hasDetail = true;
                }
            }
        }

        if (matchingStep.has("splitExprValue")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("splitExprValue").asText()));
            if (!value.isEmpty()) {
                if (hasDetail) {
                    semanticBuilder.append(", expression ").append(value);
                } else {
                    semanticBuilder.append(" expression ").append(value);
                }
            }
        }

        semanticBuilder.append(". ");

        // Flags are looked up by exact, case-sensitive keys from the step's extension fields and
        // read with isTruthyValue.
        if (matchingStep.has("Streaming")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("Streaming").asText()));
            if (isTruthyValue(value)) {
                semanticBuilder.append("Streaming is enabled. ");
            }
        }

        if (matchingStep.has("ParallelProcessing")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("ParallelProcessing").asText()));
            if (isTruthyValue(value)) {
                semanticBuilder.append("Parallel processing is enabled. ");
            }
        }

        if (matchingStep.has("StopOnExecution")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("StopOnExecution").asText()));
            if (isTruthyValue(value)) {
                semanticBuilder.append("Stop on exception is enabled. ");
            }
        }

        // Any non-empty thread count is written as given, without checking that it is a number.
        if (matchingStep.has("SplitterThreads")) {
            String value = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("SplitterThreads").asText()));
            if (!value.isEmpty()) {
                semanticBuilder.append("Splitter threads ").append(value).append(". ");
            }
        }
    }

    /**
     * Each part appears only when non-empty, and the " and aggregationAlgorithm" wording is used
     * whether or not a messageType came first. For example, messageType "XML" with
     * aggregationAlgorithm "Combine" ends in "into a single message with messageType 'XML' and
     * aggregationAlgorithm 'Combine'. ".
     */
    private static void appendGatherSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        semanticBuilder.append("Gathers and merges messages from different routes into a single message");

        if (matchingStep.has("messageType")) {
            String messageType = normalize.apply(matchingStep.get("messageType").asText());
            if (!messageType.isEmpty()) {
                semanticBuilder.append(" with messageType '").append(messageType).append("'");
            }
        }

        if (matchingStep.has("aggregationAlgorithm")) {
            String algorithm = normalize.apply(matchingStep.get("aggregationAlgorithm").asText());
            if (!algorithm.isEmpty()) {
                semanticBuilder.append(" and aggregationAlgorithm '").append(algorithm).append("'");
            }
        }

        semanticBuilder.append(". ");
    }

    /**
     * Adds the separator in quotes when present, so ":" gives "Converts JSON content into XML with
     * namespace separator ':'. ".
     */
    private static void appendJsonToXmlSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        semanticBuilder.append("Converts JSON content into XML");

        if (matchingStep.has("jsonNamespaceSeparator")) {
            String separator = normalize.apply(matchingStep.get("jsonNamespaceSeparator").asText());
            if (!separator.isEmpty()) {
                semanticBuilder.append(" with namespace separator '").append(separator).append("'");
            }
        }

        semanticBuilder.append(". ");
    }

    /**
     * Chooses the wording from the file extension after the last dot, lowercased.
     * "Transform.GROOVY" counts as Groovy and "x.js" as JavaScript, while a name ending in a dot
     * or containing no dot gets the generic wording. A missing or empty script field gives
     * "Executes a script. ".
     */
    private static void appendScriptSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        String scriptFileName = "";
        if (matchingStep.has("script")) {
            scriptFileName = normalize.apply(matchingStep.get("script").asText());
        }

        if (scriptFileName == null || scriptFileName.isEmpty()) {
            semanticBuilder.append("Executes a script. ");
            return;
        }

        int lastDotIndex = scriptFileName.lastIndexOf('.');
        String extension = "";
        if (lastDotIndex != -1 && lastDotIndex < scriptFileName.length() - 1) {
            extension = scriptFileName.substring(lastDotIndex + 1).toLowerCase();
        }

        if ("groovy".equals(extension)) {
            semanticBuilder.append("Executes a Groovy script named ").append(scriptFileName).append(". ");
        } else if ("js".equals(extension)) {
            semanticBuilder.append("Executes a JavaScript script named ").append(scriptFileName).append(". ");
        } else {
            semanticBuilder.append("Executes a script named ").append(scriptFileName).append(". ");
        }
    }

    /**
     * The file name is the part after the last slash, so "src/mapping/Orders.mmap" gives
     * "Orders.mmap", and a URI ending in a slash is kept whole. The kind comes from the URI's
     * lowercase ending: .xslt or .xsl gives XSLT mapping, .mmap gives Message Mapping, and
     * anything else gives plain Mapping.
     */
    private static void appendMappingSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, Function<String, String> normalize) {
        String mappingUri = "";
        if (matchingStep.has("mappinguri")) {
            mappingUri = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("mappinguri").asText()));
        }

        String mappingFileName = "";
        if (!mappingUri.isEmpty()) {
            int lastSlashIndex = mappingUri.lastIndexOf('/');
            mappingFileName = (lastSlashIndex != -1 && lastSlashIndex < mappingUri.length() - 1)
                    ? mappingUri.substring(lastSlashIndex + 1)
                    : mappingUri;
        }

        String mappingName = "";
        if (matchingStep.has("mappingname")) {
            mappingName = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("mappingname").asText()));
        }

        String mappingSource = "";
        if (matchingStep.has("mappingSource")) {
            mappingSource = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("mappingSource").asText()));
        }

        String mappingOutputFormat = "";
        if (matchingStep.has("mappingoutputformat")) {
            mappingOutputFormat = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("mappingoutputformat").asText()));
        }

        String lowercaseMappingUri = mappingUri.toLowerCase();
        String prefix;
        if (lowercaseMappingUri.endsWith(".xslt") || lowercaseMappingUri.endsWith(".xsl")) {
            prefix = "XSLT mapping";
        } else if (lowercaseMappingUri.endsWith(".mmap")) {
            prefix = "Message Mapping";
        } else {
            prefix = "Mapping";
        }

        semanticBuilder.append(prefix);

        if (!mappingName.isEmpty()) {
            semanticBuilder.append(" named ").append(mappingName);
        }

        if (!mappingFileName.isEmpty()) {
            semanticBuilder.append(" using file ").append(mappingFileName);
        }

        if (!mappingSource.isEmpty()) {
            semanticBuilder.append(" with source ").append(mappingSource);
        }

        if (!mappingOutputFormat.isEmpty()) {
            semanticBuilder.append(" output format ").append(mappingOutputFormat);
        }

        semanticBuilder.append(". ");
    }

    /**
     * Example: operation "Put", storageName "Orders", encrypt "true" and expire "90" give "Data
     * Store Put on Orders (encrypted) expires 90. ". Missing parts are skipped, but the leading
     * "Data Store" and the closing ". " are always written.
     */
    private static void appendDbStorageSemantic(StringBuilder semanticBuilder, JsonNode matchingStep, java.util.function.Function<String, String> normalize) {
        String operationValue = "";
        if (matchingStep.has("operation")) {
            operationValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("operation").asText()));
        }

        String dataStoreNameValue = "";
        if (matchingStep.has("storageName")) {
            dataStoreNameValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("storageName").asText()));
        }

        String encryptValue = "";
        if (matchingStep.has("encrypt")) {
            encryptValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("encrypt").asText()));
        }

        String expireValue = "";
        if (matchingStep.has("expire")) {
            expireValue = sanitizeForPipeSeparatedLine(normalize.apply(matchingStep.get("expire").asText()));
        }

        semanticBuilder.append("Data Store");

        if (!operationValue.isEmpty()) {
            semanticBuilder.append(" ").append(operationValue);
        }
        if (!dataStoreNameValue.isEmpty()) {
            semanticBuilder.append(" on ").append(dataStoreNameValue);
        }

        if (isTruthyValue(encryptValue)) {
            semanticBuilder.append(" (encrypted)");
        }

        if (!expireValue.isEmpty()) {
            semanticBuilder.append(" expires ").append(expireValue);
        }

        semanticBuilder.append(". ");
    }

    /**
     * Trims the value, then accepts "1" exactly and "true" or "yes" in any case. Null, blank and
     * every other value, such as "on" or "0", are false.
     */
    private static boolean isTruthyValue(String value) {
        if (value == null) {
            return false;
        }
        String trimmedValue = value.trim();
        if (trimmedValue.isEmpty()) {
            return false;
        }
        return "1".equals(trimmedValue) || "true".equalsIgnoreCase(trimmedValue) || "yes".equalsIgnoreCase(trimmedValue);
    }

    /**
     * Makes a value fit one field of a pipe-separated line: each | becomes /, each run of
     * whitespace becomes one space, and the ends are trimmed. For example "a |  b\n c" becomes "a
     * / b c", and null becomes an empty string.
     */
    private static String sanitizeForPipeSeparatedLine(String value) {
        if (value == null) {
            return "";
        }
        String replacedValue = value.replace('|', '/');

        StringBuilder normalizedWhitespaceBuilder = new StringBuilder(replacedValue.length());
        boolean previousWasWhitespace = false;

        for (int index = 0; index < replacedValue.length(); index++) {
            char character = replacedValue.charAt(index);
            if (Character.isWhitespace(character)) {
                if (!previousWasWhitespace) {
                    normalizedWhitespaceBuilder.append(' ');
                    previousWasWhitespace = true;
                }
            } else {
                normalizedWhitespaceBuilder.append(character);
                previousWasWhitespace = false;
            }
        }

        return normalizedWhitespaceBuilder.toString().trim();
    }

    /**
     * Shared normalizer applied to every id, name and value before it goes into a description
     * line. Id lookups in this file only match when both the key and the reference have passed
     * through it.
     */
    public static final class TextNormalizer {
        private TextNormalizer() {
        }

        /**
         * Applies NFKC, turns control chars and CR, LF and tab into spaces, then collapses
         * whitespace runs and trims. For example, A followed by a no-break space, B, a tab and C
         * becomes "A B C", because NFKC maps the no-break space to a plain space and the tab is
         * replaced. Null gives an empty string.
         */
        public static String normalize(String original) {
            if (original == null) {
                return "";
            }

            String normalized;
            normalized = Normalizer.normalize(original, Normalizer.Form.NFKC);
            normalized = normalized.replaceAll("\\p{Cntrl}", " ");
            normalized = normalized.replaceAll("[\\r\\n\\t]", " ");
            normalized = normalized.replaceAll("\\s+", " ").trim();
            return normalized;
        }
    }

    /**
     * The id to name maps are filled first, so participants, flows and subprocesses can show names
     * instead of ids. Step labels are added to their map before the message flows are described,
     * so flow ends that refer to steps show step labels. Resources, parameters and credentials go
     * only into the verbose text.
     */
    private static void populateNormalizedDescriptionLines(
            Set<String> messageFlowsLines,
            Set<String> iflowStructureLines,
            Set<String> verboseDescriptionLines,
            ObjectNode rootNode
    ) {
        // A method reference, so every helper below applies the same normalizer; the id-to-name
        // maps are keyed by normalized ids, and a lookup hits only when the referencing value was
        // normalized the same way.
        Function<String, String> normalizeText = TextNormalizer::normalize;

        Map<String, String> processIdToNameMapping = new LinkedHashMap<>();
        Map<String, String> participantIdToNameMapping = new LinkedHashMap<>();
        Map<String, String> stepIdToLabelMapping = new LinkedHashMap<>();

        JsonNode processesNode = rootNode.get("processes");
        // Processes are mapped first because participant lines and subprocess lines show the
        // process name in place of its id.
        extractIdNameMapping(processesNode, normalizeText, processIdToNameMapping);

        JsonNode participantsNode = rootNode.get("participants");
        extractIdNameMapping(participantsNode, normalizeText, participantIdToNameMapping);

        JsonNode iflowNode = rootNode.get("iflow");
        // The metadata line goes only into the verbose text. The structure text gets a fixed
        // header sentence instead, added whenever the iflow node is an object, even when that node
        // holds no fields.
        if (iflowNode != null && iflowNode.isObject()) {
            String metadataLine = buildEmbeddingIflowMetadata(iflowNode, normalizeText);
            verboseDescriptionLines.add(metadataLine);
            iflowStructureLines.add("SAP Cloud Integration (CPI) integration flow description.");
        }

        JsonNode collaborationNode = rootNode.get("collaboration");
        if (collaborationNode != null && collaborationNode.isObject()) {
            // The collaboration name and the documentation each give one line in both texts, and
            // only when non-empty after normalizing.
            String collaborationName = collaborationNode.hasNonNull("name")
                    ? TextNormalizer.normalize(collaborationNode.get("name").asText())
                    : "";
            String documentationText = collaborationNode.hasNonNull("documentation")
                    ? TextNormalizer.normalize(collaborationNode.get("documentation").asText())
                    : "";

            if (!collaborationName.isEmpty()) {
                String collaborationLine = "collaboration|name:" + collaborationName;
                verboseDescriptionLines.add(collaborationLine);
                iflowStructureLines.add(collaborationLine);
            }

            if (!documentationText.isEmpty()) {
                String documentationLine = "documentation|text:" + documentationText;
                verboseDescriptionLines.add(documentationLine);
                iflowStructureLines.add(documentationLine);
            }
        }

        // Each participant gives one line in both texts, e.g.
        // "participant|id:Participant_1|participant-name:Sender|process:Integration Process 1"
        // when its processRef resolves to a known process.
        if (participantsNode != null && participantsNode.isArray()) {
            for (JsonNode participantNode : participantsNode) {
                String line = buildEmbeddingParticipantLine(participantNode, normalizeText, processIdToNameMapping);
                verboseDescriptionLines.add(line);
                iflowStructureLines.add(line);
            }
        }

        JsonNode stepLabelsNode = rootNode.get("modelStepIds_flat");
        if (stepLabelsNode != null && stepLabelsNode.isObject()) {
            for (Map.Entry<String, JsonNode> entry : stepLabelsNode.properties()) {
                String stepId = normalizeText.apply(entry.getKey());
                String stepLabel = normalizeText.apply(entry.getValue().asText());
                if (!stepId.isEmpty() && !stepLabel.isEmpty()) {
                    stepIdToLabelMapping.put(stepId, stepLabel);
                }
            }
        }

        JsonNode messageFlowsNode = rootNode.get("message_flows");
        if (messageFlowsNode != null && messageFlowsNode.isArray()) {
            // The intro sentence is added whenever message_flows is an array, so a document
            // without message flows still yields that one sentence as its message-flow text.
            messageFlowsLines.add("This section describes the message flows, the communication protocols, and the adapter behaviors used in this SAP Cloud Integration (CPI) iFlow.");
            for (JsonNode flowNode : messageFlowsNode) {
                // Flow lines go to the verbose and message-flow texts, not to the structure text.
                String line = buildMessageFlowSemanticLine(flowNode, normalizeText, stepIdToLabelMapping, participantIdToNameMapping);
                verboseDescriptionLines.add(line);
                messageFlowsLines.add(line);
            }
        }

        JsonNode modelStepsFlatNode = rootNode.get("modelStepIds_flat");
        // Step lines follow modelStepIds_flat order. A step with an empty name gets no line,
        // because its label would be empty. An id seen twice in the document has one entry there,
        // holding the later name.
        if (modelStepsFlatNode != null && modelStepsFlatNode.isObject()) {
            for (Map.Entry<String, JsonNode> entry : modelStepsFlatNode.properties()) {
                String stepId = normalizeText.apply(entry.getKey());
                String stepLabel = normalizeText.apply(entry.getValue().asText());
                if (stepId.isEmpty() || stepLabel.isEmpty()) {
                    continue;
                }
                // The whole modelSteps array is passed on every call and searched again for the
                // matching id.
                addStepSemanticLine(verboseDescriptionLines, iflowStructureLines, stepLabel, stepId, rootNode.get("modelSteps"), normalizeText);
            }
        }

        JsonNode subprocessesNode = rootNode.get("subprocesses");
        if (subprocessesNode != null && subprocessesNode.isArray()) {
            for (JsonNode subprocessNode : subprocessesNode) {
                // The parent is shown by process name when that name is known and by raw id
                // otherwise, e.g. "subprocess|Error Handling|Integration Process 1". A subprocess
                // without a name adds no line.
                String parentProcessId = subprocessNode.hasNonNull("parentProcessId")
                        ? normalizeText.apply(subprocessNode.get("parentProcessId").asText())
                        : "";
                String parentProcessName = parentProcessId.isEmpty()
                        ? ""
                        : processIdToNameMapping.getOrDefault(parentProcessId, parentProcessId);
                String subprocessName = subprocessNode.hasNonNull("name")
                        ? normalizeText.apply(subprocessNode.get("name").asText())
                        : "";
                if (!subprocessName.isEmpty()) {
                    if (!parentProcessName.isEmpty()) {
                        verboseDescriptionLines.add("subprocess|" + subprocessName + "|" + parentProcessName);
                        iflowStructureLines.add("subprocess|" + subprocessName + "|" + parentProcessName);
                    } else {
                        verboseDescriptionLines.add("subprocess|" + subprocessName);
                        iflowStructureLines.add("subprocess|" + subprocessName);
                    }
                }
            }
        }

        // Resources, parameters and credentials follow only in the verbose text. A resource line
        // keeps empty fields in place, e.g. "resource||Script1.groovy" when only the name is
        // known.
        JsonNode resourcesNode = rootNode.get("resources");
        if (resourcesNode != null && resourcesNode.isArray()) {
            for (JsonNode resourceNode : resourcesNode) {
                String resourceType = resourceNode.hasNonNull("type")
                        ? normalizeText.apply(resourceNode.get("type").asText())
                        : "";
                String resourceName = resourceNode.hasNonNull("name")
                        ? normalizeText.apply(resourceNode.get("name").asText())
                        : "";
                if (resourceType.isEmpty() && resourceName.isEmpty()) {
                    continue;
                }
                verboseDescriptionLines.add("resource|" + resourceType + "|" + resourceName);
            }
        }

        // A value that is JSON null reads back as the text "null". A parameter with an empty name
        // is skipped, but an empty value is still written as "parameter.value:".
        JsonNode externalParametersNode = rootNode.get("external_parameters");
        if (externalParametersNode != null && externalParametersNode.isArray()) {
            for (JsonNode parameterNode : externalParametersNode) {
                JsonNode nameNode = parameterNode.get("name");
                JsonNode valueNode = parameterNode.get("value");
                String parameterName = nameNode != null ? normalizeText.apply(nameNode.asText()) : "";
                String parameterValue = valueNode != null ? normalizeText.apply(valueNode.asText()) : "";
                if (!parameterName.isEmpty()) {
                    verboseDescriptionLines.add("parameter|parameter.name:" + parameterName + "|parameter.value:" + parameterValue);
                }
            }
        }

        // Credentials are plain text entries, and each non-empty one gives "credential|name".
        JsonNode credentialsNode = rootNode.get("credentials");
        if (credentialsNode != null && credentialsNode.isArray()) {
            for (JsonNode credentialNode : credentialsNode) {
                String credentialName = normalizeText.apply(credentialNode.asText());
                if (!credentialName.isEmpty()) {
                    verboseDescriptionLines.add("credential|" + credentialName);
                }
            }
        }
    }

    /**
     * Builds one "messageFlow|id:...|sentence" line from a message-flow object made by
     * handleEndElement and buildAdapterNode. Each adapter field is read by the key
     * buildAdapterNode writes, normalized, and treated as absent when empty; both the empty
     * strings and the JSON null httpMethod end up empty here. The sentence starts with name,
     * endpoints, adapter, method, system and address, then appends one short clause per non-empty
     * setting in a fixed order.
     */
    private static String buildMessageFlowSemanticLine(
            JsonNode flowNode,
            Function<String, String> normalizeText,
            Map<String, String> stepIdToLabelMapping,
            Map<String, String> participantIdToNameMapping
    ) {
        String flowId = flowNode.hasNonNull("id")
                ? normalizeText.apply(flowNode.get("id").asText())
                : "";
        String flowName = flowNode.hasNonNull("name")
                ? normalizeText.apply(flowNode.get("name").asText())
                : "";
        String sourceReference = flowNode.hasNonNull("sourceRef")
                ? normalizeText.apply(flowNode.get("sourceRef").asText())
                : "";
        String targetReference = flowNode.hasNonNull("targetRef")
                ? normalizeText.apply(flowNode.get("targetRef").asText())
                : "";
        // An endpoint id resolves to a step label first, then to a participant name, and otherwise
        // stays as the id. For example, sourceRef "Participant_1" with participant name "Sender"
        // gives "Sender". An empty reference stays empty.
        String resolvedSource = sourceReference.isEmpty()
                ? ""
                : stepIdToLabelMapping.getOrDefault(
                sourceReference,
                participantIdToNameMapping.getOrDefault(sourceReference, sourceReference)
        );
        String resolvedTarget = targetReference.isEmpty()
                ? ""
                : stepIdToLabelMapping.getOrDefault(
                targetReference,
                participantIdToNameMapping.getOrDefault(targetReference, targetReference)
        );

        JsonNode adapterNode = flowNode.get("adapter");
        String adapterType = "";
        String direction = "";
        String systemName = "";
        String addressValue = "";
        String messageProtocol = "";
        String transportProtocol = "";

        String senderAuthType = "";
        String userRole = "";
        String locationId = "";
        String queueInbound = "";
        String queueOutbound = "";
        String httpMethod = "";

        String authentication = "";
        String resourcePath = "";
        String queryOptions = "";
        String authenticationMethod = "";
        String operation = "";

        String wsSecurityTypeOutbound = "";
        String proxyHost = "";
        String proxyPort = "";
        String proxyType = "";
        String soapWsdlURL = "";
        String soapWsdlPortName = "";
        String soapServiceName = "";
        String operationName = "";
        String layoutOutbound = "";
        String userNameTokenOption = "";
        String userNameTokenCredentialName = "";
        String wsdlUserNameTokenCredentialName = "";
        String compressMessage = "";
        String setTimeStamp = "";
        String requestTimeout = "";
        String allowChunking = "";

        String fileName = "";
        String path = "";
        String fileExist = "";
        String useTempFile = "";
        String tempFileName = "";
        String autoCreate = "";
        String flatten = "";
        String sftpSecEnabled = "";
        String wsSecurityType = "";
        String disconnect = "";
        String wSSecurity = "";
        String connectTimeout = "";
        String host = "";
        String connectWithTLS = "";
        String maxRetries = "";
        String deliveryState = "";
        String port = "";
        String destinationName = "";
        String httpAddressQuery = "";

        // Without an adapter object every setting stays empty, and the line holds only id, name
        // and endpoints.
        if (adapterNode != null && adapterNode.isObject()) {
            adapterType = adapterNode.hasNonNull("componentType")
                    ? normalizeText.apply(adapterNode.get("componentType").asText())
                    : "";
            direction = adapterNode.hasNonNull("direction")
                    ? normalizeText.apply(adapterNode.get("direction").asText())
                    : "";
            systemName = adapterNode.hasNonNull("system")
                    ? normalizeText.apply(adapterNode.get("system").asText())
                    : "";
            addressValue = adapterNode.hasNonNull("address")
                    ? normalizeText.apply(adapterNode.get("address").asText())
                    : "";
            messageProtocol = adapterNode.hasNonNull("messageProtocol")
                    ? normalizeText.apply(adapterNode.get("messageProtocol").asText())
                    : "";
            transportProtocol = adapterNode.hasNonNull("transportProtocol")
                    ? normalizeText.apply(adapterNode.get("transportProtocol").asText())
                    : "";
            senderAuthType = adapterNode.hasNonNull("senderAuthType")
                    ? normalizeText.apply(adapterNode.get("senderAuthType").asText())
                    : "";
            userRole = adapterNode.hasNonNull("userRole")
                    ? normalizeText.apply(adapterNode.get("userRole").asText())
                    : "";
            locationId = adapterNode.hasNonNull("locationId")
                    ? normalizeText.apply(adapterNode.get("locationId").asText())
                    : "";
            queueInbound = adapterNode.hasNonNull("queueNameInbound")
                    ? normalizeText.apply(adapterNode.get("queueNameInbound").asText())
                    : "";
            queueOutbound = adapterNode.hasNonNull("queueNameOutbound")
                    ? normalizeText.apply(adapterNode.get("queueNameOutbound").asText())
                    : "";
            httpMethod = adapterNode.hasNonNull("httpMethod")
                    ? normalizeText.apply(adapterNode.get("httpMethod").asText())
                    : "";

            authentication = adapterNode.hasNonNull("authentication")
                    ? normalizeText.apply(adapterNode.get("authentication").asText())
                    : "";
            resourcePath = adapterNode.hasNonNull("resourcePath")
                    ? normalizeText.apply(adapterNode.get("resourcePath").asText())
                    : "";
            queryOptions = adapterNode.hasNonNull("queryOptions")
                    ? normalizeText.apply(adapterNode.get("queryOptions").asText())
                    : "";
            authenticationMethod = adapterNode.hasNonNull("authenticationMethod")
                    ? normalizeText.apply(adapterNode.get("authenticationMethod").asText())
                    : "";
            operation = adapterNode.hasNonNull("operation")
                    ? normalizeText.apply(adapterNode.get("operation").asText())
                    : "";

            wSSecurity = adapterNode.hasNonNull("WSSecurity")
                    ? normalizeText.apply(adapterNode.get("WSSecurity").asText())
                    : "";
            wsSecurityTypeOutbound = adapterNode.hasNonNull("WSSecurityType_outbound")
                    ? normalizeText.apply(adapterNode.get("WSSecurityType_outbound").asText())
                    : "";
            requestTimeout = adapterNode.hasNonNull("requestTimeout")
                    ? normalizeText.apply(adapterNode.get("requestTimeout").asText())
                    : "";
            allowChunking = adapterNode.hasNonNull("allowChunking")
                    ? normalizeText.apply(adapterNode.get("allowChunking").asText())
                    : "";

            fileName = adapterNode.hasNonNull("fileName")
                    ? normalizeText.apply(adapterNode.get("fileName").asText())
                    : "";
            host = adapterNode.hasNonNull("host")
                    ? normalizeText.apply(adapterNode.get("host").asText())
                    : "";
            path = adapterNode.hasNonNull("path")
                    ? normalizeText.apply(adapterNode.get("path").asText())
                    : "";
            fileExist = adapterNode.hasNonNull("fileExist")
                    ? normalizeText.apply(adapterNode.get("fileExist").asText())
                    : "";
            useTempFile = adapterNode.hasNonNull("useTempFile")
                    ? normalizeText.apply(adapterNode.get("useTempFile").asText())
                    : "";
            tempFileName = adapterNode.hasNonNull("tempFileName")
                    ? normalizeText.apply(adapterNode.get("tempFileName").asText())
                    : "";
            autoCreate = adapterNode.hasNonNull("autoCreate")
                    ? normalizeText.apply(adapterNode.get("autoCreate").asText())
                    : "";
            flatten = adapterNode.hasNonNull("flatten")
                    ? normalizeText.apply(adapterNode.get("flatten").asText())
                    : "";
            sftpSecEnabled = adapterNode.hasNonNull("sftpSecEnabled")
                    ? normalizeText.apply(adapterNode.get("sftpSecEnabled").asText())
                    : "";
            disconnect = adapterNode.hasNonNull("disconnect")
                    ? normalizeText.apply(adapterNode.get("disconnect").asText())
                    : "";
            connectTimeout = adapterNode.hasNonNull("connectTimeout")
                    ? normalizeText.apply(adapterNode.get("connectTimeout").asText())
                    : "";

            proxyHost = adapterNode.hasNonNull("proxyHost")
                    ? normalizeText.apply(adapterNode.get("proxyHost").asText())
                    : "";
            proxyPort = adapterNode.hasNonNull("proxyPort")
                    ? normalizeText.apply(adapterNode.get("proxyPort").asText())
                    : "";
            proxyType = adapterNode.hasNonNull("proxyType")
                    ? normalizeText.apply(adapterNode.get("proxyType").asText())
                    : "";

            soapWsdlURL = adapterNode.hasNonNull("soapWsdlURL")
                    ? normalizeText.apply(adapterNode.get("soapWsdlURL").asText())
                    : "";
            soapWsdlPortName = adapterNode.hasNonNull("soapWsdlPortName")
                    ? normalizeText.apply(adapterNode.get("soapWsdlPortName").asText())
                    : "";
            soapServiceName = adapterNode.hasNonNull("soapServiceName")
                    ? normalizeText.apply(adapterNode.get("soapServiceName").asText())
                    : "";
            operationName = adapterNode.hasNonNull("operationName")
                    ? normalizeText.apply(adapterNode.get("operationName").asText())
                    : "";

            layoutOutbound = adapterNode.hasNonNull("Layout_outbound")
                    ? normalizeText.apply(adapterNode.get("Layout_outbound").asText())
                    : "";
            userNameTokenOption = adapterNode.hasNonNull("UserNameTokenOption")
                    ? normalizeText.apply(adapterNode.get("UserNameTokenOption").asText())
                    : "";
            userNameTokenCredentialName = adapterNode.hasNonNull("UserNameTokenCredentialName")
                    ? normalizeText.apply(adapterNode.get("UserNameTokenCredentialName").asText())
                    : "";
            wsdlUserNameTokenCredentialName = adapterNode.hasNonNull("WsdlUserNameTokenCredentialName")
                    ? normalizeText.apply(adapterNode.get("WsdlUserNameTokenCredentialName").asText())
                    : "";
            compressMessage = adapterNode.hasNonNull("CompressMessage")
                    ? normalizeText.apply(adapterNode.get("CompressMessage").asText())
                    : "";
            setTimeStamp = adapterNode.hasNonNull("SetTimeStamp")
                    ? normalizeText.apply(adapterNode.get("SetTimeStamp").asText())
                    : "";

            wsSecurityType = adapterNode.hasNonNull("wsSecurityType")
                    ? normalizeText.apply(adapterNode.get("wsSecurityType").asText())
                    : "";

            connectWithTLS = adapterNode.hasNonNull("connectWithTLS")
                    ? normalizeText.apply(adapterNode.get("connectWithTLS").asText())
                    : "";
            maxRetries = adapterNode.hasNonNull("maxRetries")
                    ? normalizeText.apply(adapterNode.get("maxRetries").asText())
                    : "";
            port = adapterNode.hasNonNull("port")
                    ? normalizeText.apply(adapterNode.get("port").asText())
                    : "";
            destinationName = adapterNode.hasNonNull("destinationName")
                    ? normalizeText.apply(adapterNode.get("destinationName").asText())
                    : "";
            deliveryState = adapterNode.hasNonNull("deliveryState")
                    ? normalizeText.apply(adapterNode.get("deliveryState").asText())
                    : "";
            httpAddressQuery = adapterNode.hasNonNull("httpAddressQuery")
                    ? normalizeText.apply(adapterNode.get("httpAddressQuery").asText())
                    : "";
        }

        StringBuilder naturalBuilder = new StringBuilder();
        naturalBuilder.append("messageFlow|");

        if (!flowId.isEmpty()) {
            naturalBuilder.append("id:")
                    .append(flowId)
                    .append("|");
        }

        naturalBuilder.append("This messageFlow");

        if (!flowName.isEmpty()) {
            naturalBuilder.append(" named ").append(flowName);
        }

        // Endpoints are mentioned only when both sides are known; if either side is missing, the
        // whole "connects" phrase is dropped.
        if (!resolvedSource.isEmpty() && !resolvedTarget.isEmpty()) {
            naturalBuilder.append(" connects ")
                    .append(resolvedSource)
                    .append(" to ")
                    .append(resolvedTarget);
        }

        if (!adapterType.isEmpty()) {
            naturalBuilder.append(" using the ").append(adapterType).append(" adapter");
        }

        // The HTTP method wording depends on direction: a Sender receives the request and a
        // Receiver sends it, e.g. "to receive a POST request". Any other direction uses neutral
        // wording.
        if (!httpMethod.isEmpty()) {
            if (direction.equalsIgnoreCase("Sender")) {
                naturalBuilder.append(" to receive a ")
                        .append(httpMethod)
                        .append(" request");
            } else if (direction.equalsIgnoreCase("Receiver")) {
                naturalBuilder.append(" to send a ")
                        .append(httpMethod)
                        .append(" request");
            } else {
                naturalBuilder.append(" using HTTP method ").append(httpMethod);
            }
        }

        if (!systemName.isEmpty()) {
            naturalBuilder.append(" through system ").append(systemName);
        }

        if (!addressValue.isEmpty()) {
            naturalBuilder.append(" using address ").append(addressValue);
        }

        // The first sentence ends here; everything after it is appended as separate short
        // sentences, each starting with a space.
        naturalBuilder.append(".");

        // The direction narrative is added only when a direction is set. The adapter type may
        // still be empty, which gives " AdapterType:. Direction:Sender." followed by the generic
        // behavior text.
        if (!direction.isEmpty()) {
            appendAdapterDirectionNarrative(naturalBuilder, adapterType, direction);
        }

        // The placeholder values None and Not Applicable, in any case, are left out for both
        // protocols.
        if (!transportProtocol.isEmpty()
                && !"None".equalsIgnoreCase(transportProtocol)
                && !"Not Applicable".equalsIgnoreCase(transportProtocol)) {
            naturalBuilder.append(" Transport protocol: ").append(transportProtocol).append(".");
        }

        if (!messageProtocol.isEmpty()
                && !"None".equalsIgnoreCase(messageProtocol)
                && !"Not Applicable".equalsIgnoreCase(messageProtocol)) {
            naturalBuilder.append(" Message protocol: ").append(messageProtocol).append(".");
        }

        // Basic gets a fixed spelling whatever its case in the source; any other value is copied
        // as given.
        if (!authentication.isEmpty()) {
            if (authentication.equalsIgnoreCase("Basic")) {
                naturalBuilder.append(" Authentication: Basic.");
            } else {
                naturalBuilder.append(" Authentication: ").append(authentication).append(".");
            }
        }

        if (!authenticationMethod.isEmpty() && !"None".equalsIgnoreCase(authenticationMethod)) {
            naturalBuilder.append(" Authentication Method: ").append(authenticationMethod).append(".");
        }

        // RoleBased and ClientCertificate get expanded labels; any other authorization type is
        // copied as given.
        if (!senderAuthType.isEmpty()) {
            if (senderAuthType.equalsIgnoreCase("RoleBased")) {
                naturalBuilder.append(" Authorization: User Role (RoleBased).");
            } else if (senderAuthType.equalsIgnoreCase("ClientCertificate")) {
                naturalBuilder.append(" Authorization: Client Certificate (ClientCertificate).");
            } else {
                naturalBuilder.append(" Authorization: ").append(senderAuthType).append(".");
            }
        }

        if (!userRole.isEmpty()) {
            naturalBuilder.append(" User Role: ").append(userRole).append(".");
        }

        if (!httpAddressQuery.isEmpty()) {
            naturalBuilder.append(" Query Parameters: ").append(httpAddressQuery).append(".");
        }

        if (!locationId.isEmpty()) {
            naturalBuilder.append(" Location ID (Cloud Connector): ").append(locationId).append(".");
        }

        if (!proxyType.isEmpty() && !"None".equalsIgnoreCase(proxyType)) {
            naturalBuilder.append(" Proxy Type: ").append(proxyType).append(".");
        }

        if (!proxyHost.isEmpty()) {
            naturalBuilder.append(" Proxy Host: ").append(proxyHost).append(".");
        }

        if (!proxyPort.isEmpty()) {
            naturalBuilder.append(" Proxy Port: ").append(proxyPort).append(".");
        }

        if (!host.isEmpty()) {
            naturalBuilder.append(" Host: ").append(host).append(".");
        }

        if (!port.isEmpty()) {
            naturalBuilder.append(" Port: ").append(port).append(".");
        }

        if (!destinationName.isEmpty()) {
            naturalBuilder.append(" Destination name: ").append(destinationName).append(".");
        }

        if (!fileName.isEmpty()) {
            naturalBuilder.append(" File Name pattern: ").append(fileName).append(".");
        }

        if (!path.isEmpty()) {
            naturalBuilder.append(" Directory: ").append(path).append(".");
        }

        if (!fileExist.isEmpty()) {
            naturalBuilder.append(" Handling for Existing Files: ").append(fileExist).append(".");
        }

        // Use Temporary File is reported only when existing files are overwritten, meaning
        // fileExist is Override in any case, and the flag is "1" or "true".
        if (!useTempFile.isEmpty() && "Override".equalsIgnoreCase(fileExist)) {
            if (useTempFile.equalsIgnoreCase("1") || useTempFile.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Use Temporary File is enabled.");
            }
        }

        if (!tempFileName.isEmpty()) {
            naturalBuilder.append(" Temporary File Name: ").append(tempFileName).append(".");
        }

        // These adapter flags accept "1" or "true" in any case and, unlike isTruthyValue, not
        // "yes"; any other value adds nothing.
        if (!autoCreate.isEmpty()) {
            if (autoCreate.equalsIgnoreCase("1") || autoCreate.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Create Directories is enabled.");
            }
        }

        if (!flatten.isEmpty()) {
            if (flatten.equalsIgnoreCase("1") || flatten.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Flatten is enabled.");
            }
        }

        if (!disconnect.isEmpty()) {
            if (disconnect.equalsIgnoreCase("1") || disconnect.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Automatically Disconnect is enabled.");
            }
        }

        // Unlike the other flags, a non-true value is reported here too: "0" or "false" gives
        // "Plain FTP - encryption is disabled.".
        if (!sftpSecEnabled.isEmpty()) {
            if (sftpSecEnabled.equalsIgnoreCase("1") || sftpSecEnabled.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Transport Encryption: FTPS.");
            } else {
                naturalBuilder.append(" Plain FTP - encryption is disabled.");
            }
        }

        if (!connectTimeout.isEmpty()) {
            naturalBuilder.append(" Connection Timeout: ").append(connectTimeout).append(".");
        }

        if (!operation.isEmpty()) {
            naturalBuilder.append(" Operation: ").append(operation).append(".");
        }

        if (!resourcePath.isEmpty()) {
            naturalBuilder.append(" Resource Path: ").append(resourcePath).append(".");
        }

        if (!queryOptions.isEmpty()) {
            naturalBuilder.append(" Query Options: ").append(queryOptions).append(".");
        }

        // Queue names are shown only for the matching direction: the inbound queue for Sender and
        // the outbound queue for Receiver.
        if (!queueInbound.isEmpty() && direction.equalsIgnoreCase("Sender")) {
            naturalBuilder.append(" Inbound Queue: ").append(queueInbound).append(".");
        }

        if (!queueOutbound.isEmpty() && direction.equalsIgnoreCase("Receiver")) {
            naturalBuilder.append(" Outbound Queue: ").append(queueOutbound).append(".");
        }

        if (!wSSecurity.isEmpty() && !"None".equalsIgnoreCase(wSSecurity)) {
            naturalBuilder.append(" WS-Security Configuration: ").append(wSSecurity).append(".");
        }

        // The outbound WS-Security type wins; the plain type is used only when the outbound one is
        // empty.
        String effectiveWebServiceSecurityType = "";
        if (!wsSecurityTypeOutbound.isEmpty()) {
            effectiveWebServiceSecurityType = wsSecurityTypeOutbound;
        } else if (!wsSecurityType.isEmpty()) {
            effectiveWebServiceSecurityType = wsSecurityType;
        }

        if (!effectiveWebServiceSecurityType.isEmpty()) {
            // Spaces are removed and case is folded only to classify the value; the original text
            // is still shown. For example, "Sign and Encrypt Message" becomes
            // "signandencryptmessage" and is written as "Message Security: Sign and Encrypt (Sign
            // and Encrypt Message).".
            String webServiceSecurityTypeNormalizedForMeaning =
                    effectiveWebServiceSecurityType.replace(" ", "").toLowerCase(Locale.ROOT);
            if (webServiceSecurityTypeNormalizedForMeaning.equalsIgnoreCase("signmessage")) {
                naturalBuilder.append(" Message Security: Sign Message (").append(effectiveWebServiceSecurityType).append(").");
            } else if (webServiceSecurityTypeNormalizedForMeaning.equalsIgnoreCase("signandencryptmessage")) {
                naturalBuilder.append(" Message Security: Sign and Encrypt (").append(effectiveWebServiceSecurityType).append(").");
            } else {
                naturalBuilder.append(" Message Security: ").append(effectiveWebServiceSecurityType).append(".");
            }
        }

        if (!soapWsdlURL.isEmpty()) {
            naturalBuilder.append(" URL to WSDL: ").append(soapWsdlURL).append(".");
        }

        if (!soapServiceName.isEmpty()) {
            naturalBuilder.append(" Service Name: ").append(soapServiceName).append(".");
        }

        if (!soapWsdlPortName.isEmpty()) {
            naturalBuilder.append(" Port Name: ").append(soapWsdlPortName).append(".");
        }

        if (!operationName.isEmpty()) {
            naturalBuilder.append(" Operation Name: ").append(operationName).append(".");
        }

        if (!layoutOutbound.isEmpty()) {
            naturalBuilder.append(" WS-Security Layout: ").append(layoutOutbound).append(".");
        }

        if (!userNameTokenOption.isEmpty() && !"None".equalsIgnoreCase(userNameTokenOption)) {
            naturalBuilder.append(" UsernameToken Option: ").append(userNameTokenOption).append(".");
        }

        if (!userNameTokenCredentialName.isEmpty()) {
            naturalBuilder.append(" UsernameToken Credential: ").append(userNameTokenCredentialName).append(".");
        }

        if (!wsdlUserNameTokenCredentialName.isEmpty()) {
            naturalBuilder.append(" WSDL UsernameToken Credential: ").append(wsdlUserNameTokenCredentialName).append(".");
        }

        if (!compressMessage.isEmpty()) {
            if (compressMessage.equalsIgnoreCase("1") || compressMessage.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Compress Message is enabled.");
            }
        }

        if (!allowChunking.isEmpty()) {
            if (allowChunking.equalsIgnoreCase("1") || allowChunking.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Allow Chunking is enabled.");
            }
        }

        if (!setTimeStamp.isEmpty()) {
            if (setTimeStamp.equalsIgnoreCase("1") || setTimeStamp.equalsIgnoreCase("true")) {
                naturalBuilder.append(" Set Time Stamp is enabled.");
            }
        }

        if (!requestTimeout.isEmpty()) {
            naturalBuilder.append(" Request Timeout: ").append(requestTimeout).append(".");
        }

        if (!connectWithTLS.isEmpty()) {
            if (connectWithTLS.equalsIgnoreCase("1") || connectWithTLS.equalsIgnoreCase("true")) {
                naturalBuilder.append(" TLS is enabled.");
            }
        }

        if (!maxRetries.isEmpty()) {
            naturalBuilder.append(" Maximum Retry Attempts: ").append(maxRetries).append(".");
        }

        if (!deliveryState.isEmpty()) {
            naturalBuilder.append(" Delivery State: ").append(deliveryState).append(".");
        }

        return naturalBuilder.toString();
    }

    /**
     * Appends " AdapterType:X. Direction:Y." plus a fixed behavior sentence. Type and direction
     * are compared trimmed and uppercased, and the direction only needs to start with SENDER or
     * RECEIVER, so "Sender" and " sender " both match. Known types get a canonical display name,
     * so "idoc" is shown as "IDoc". Other types are shown trimmed as given, and only a null type
     * becomes "Adapter".
     */
    public static void appendAdapterDirectionNarrative(
            final StringBuilder naturalLanguageDescriptionBuilder,
            final String adapterTypeValue,
            final String directionValue
    ) {
        final String normalizedAdapterTypeValue = normalizeToken(adapterTypeValue);
        final String normalizedDirectionValue = normalizeToken(directionValue);
        final boolean isSenderDirection = normalizedDirectionValue.startsWith("SENDER");
        final boolean isReceiverDirection = normalizedDirectionValue.startsWith("RECEIVER");

        switch (normalizedAdapterTypeValue) {
            case "HTTP":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "HTTP",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "HTTPS":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "HTTPS",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "SOAP":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "SOAP",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "AMQP":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "AMQP",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "JMS":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "JMS",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "RFC":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "RFC",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "FTP":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "FTP",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "SFTP":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "SFTP",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "IDOC":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "IDoc",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            case "PROCESSDIRECT":
                appendDirectionalNarrative(naturalLanguageDescriptionBuilder, "ProcessDirect",
                        isSenderDirection, isReceiverDirection, directionValue);
                break;
            // resolveBehaviorDescription uses the same trim and uppercase, so a name that reaches
            // this branch never matches a specific case there and always gets the generic behavior
            // text.
            default:
                appendDirectionalNarrative(
                        naturalLanguageDescriptionBuilder,
                        adapterTypeValue == null ? "Adapter" : adapterTypeValue.trim(),
                        isSenderDirection,
                        isReceiverDirection,
                        directionValue
                );
                break;
        }
    }

    /**
     * Sender wins over Receiver. When neither prefix matched, the original direction is written as
     * given, with no period and no behavior text, e.g. " AdapterType:HTTP. Direction:Both".
     */
    private static void appendDirectionalNarrative(
            final StringBuilder naturalLanguageDescriptionBuilder,
            final String adapterDisplayName,
            final boolean isSenderDirection,
            final boolean isReceiverDirection,
            final String originalDirectionValue
    ) {
        if (isSenderDirection) {
            final String behaviorDescription = resolveBehaviorDescription(adapterDisplayName, true);
            naturalLanguageDescriptionBuilder
                    .append(" AdapterType:").append(adapterDisplayName)
                    .append(". Direction:Sender.")
                    .append(" Behavior:").append(behaviorDescription);
        } else if (isReceiverDirection) {
            final String behaviorDescription = resolveBehaviorDescription(adapterDisplayName, false);
            naturalLanguageDescriptionBuilder
                    .append(" AdapterType:").append(adapterDisplayName)
                    .append(". Direction:Receiver.")
                    .append(" Behavior:").append(behaviorDescription);
        } else {
            naturalLanguageDescriptionBuilder
                    .append(" AdapterType:").append(adapterDisplayName)
                    .append(". Direction:").append(originalDirectionValue);
        }
    }

    /**
     * Matches the trimmed, uppercased display name, so "IDoc" and "ProcessDirect" from the caller
     * hit IDOC and PROCESSDIRECT. Each text begins with a DIRECTION_SENDER or DIRECTION_RECEIVER
     * token. A false flag yields the receiver text, and the one caller in this class asks only
     * after a direction was recognised.
     */
    private static String resolveBehaviorDescription(
            final String adapterDisplayName,
            final boolean isSenderDirection
    ) {
        final String normalizedAdapterName = adapterDisplayName == null ? "" : adapterDisplayName.trim().toUpperCase();

        switch (normalizedAdapterName) {
            case "HTTP":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. HTTP endpoint receiving HTTP requests from external systems into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. HTTP client sending HTTP requests from the integration flow to external systems.";
            case "HTTPS":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. Secure HTTPS endpoint receiving HTTPS requests over an encrypted connection from external systems into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. Secure HTTPS client sending HTTPS requests over an encrypted connection from the integration flow to external systems.";
            case "SOAP":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. SOAP service provider receiving SOAP calls from external systems into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. SOAP service client sending SOAP calls from the integration flow to external systems.";
            case "AMQP":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound consumer. AMQP adapter reading messages from AMQP queues or topics into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound producer. AMQP adapter sending messages from the integration flow to AMQP queues or topics.";
            case "JMS":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound consumer. JMS adapter reading messages from JMS queues or topics into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound producer. JMS adapter sending messages from the integration flow to JMS queues or topics.";
            case "RFC":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. RFC server receiving RFC calls from SAP systems or external RFC clients into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. RFC client sending RFC calls from the integration flow to SAP systems to execute remote-enabled function modules or BAPIs.";
            case "FTP":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. FTP adapter reading files from an FTP server into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. FTP adapter writing files from the integration flow to an FTP server.";
            case "SFTP":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. SFTP adapter reading files over SSH from an SFTP server into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. SFTP adapter writing files over SSH from the integration flow to an SFTP server.";
            case "IDOC":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound. IDoc adapter receiving IDoc messages from systems into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound. IDoc adapter sending IDoc messages from the integration flow to systems.";
            case "PROCESSDIRECT":
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound consumer. ProcessDirect adapter receiving messages from other integration flows into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound producer. ProcessDirect adapter sending messages from the integration flow to other integration flows.";
            default:
                if (isSenderDirection) {
                    return "DIRECTION_SENDER. Inbound consumer. Generic sender adapter receiving messages from external systems into the integration flow.";
                }
                return "DIRECTION_RECEIVER. Outbound producer. Generic receiver adapter sending messages from the integration flow to external systems.";
        }
    }

    /**
     * Null becomes empty, so the switch that consumes this value never receives null.
     */
    private static String normalizeToken(final String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toUpperCase();
    }

    /**
     * Only non-empty parts are joined, so a participant with no id, name or process gives just
     * "participant". The processRef resolves to the process name when that name is known and
     * otherwise stays as the id.
     */
    private static String buildEmbeddingParticipantLine(JsonNode participantNode, Function<String, String> normalizeText, Map<String, String> processIdToNameMapping) {
        String participantId = participantNode.hasNonNull("id") ? normalizeText.apply(participantNode.get("id").asText()) : "";
        String participantName = participantNode.hasNonNull("name") ? normalizeText.apply(participantNode.get("name").asText()) : "";
        String processReference = participantNode.hasNonNull("processRef") ? normalizeText.apply(participantNode.get("processRef").asText()) : "";
        String resolvedProcess = processReference.isEmpty() ? "" : processIdToNameMapping.getOrDefault(processReference, processReference);

        List<String> parts = new ArrayList<>();

        parts.add("participant");
        if (!participantId.isEmpty()) {
            parts.add("id:" + participantId);
        }
        if (!participantName.isEmpty()) {
            parts.add("participant-name:" + participantName);
        }
        if (!resolvedProcess.isEmpty()) {
            parts.add("process:" + resolvedProcess);
        }

        return String.join("|", parts);
    }

    /**
     * Builds "iflow|name:...|package:...|version:...|changedBy:...|changedAt:...", leaving out
     * empty fields; with no fields present the line is just "iflow".
     */
    private static String buildEmbeddingIflowMetadata(JsonNode iflowNode, Function<String, String> normalizeText) {
        String iflowName = iflowNode.hasNonNull("name") ? normalizeText.apply(iflowNode.get("name").asText()) : "";
        String iflowPackage = iflowNode.hasNonNull("package") ? normalizeText.apply(iflowNode.get("package").asText()) : "";
        String iflowVersion = iflowNode.hasNonNull("version") ? normalizeText.apply(iflowNode.get("version").asText()) : "";
        String changedBy = iflowNode.hasNonNull("changedBy") ? normalizeText.apply(iflowNode.get("changedBy").asText()) : "";
        String changedAt = iflowNode.hasNonNull("changedAt") ? normalizeText.apply(iflowNode.get("changedAt").asText()) : "";

        StringBuilder metadataBuilder = new StringBuilder("iflow");

        if (!iflowName.isEmpty()) {
            metadataBuilder.append("|name:")
                    .append(iflowName);
        }
        if (!iflowPackage.isEmpty()) {
            metadataBuilder.append("|package:")
                    .append(iflowPackage);
        }
        if (!iflowVersion.isEmpty()) {
            metadataBuilder.append("|version:")
                    .append(iflowVersion);
        }
        if (!changedBy.isEmpty()) {
            metadataBuilder.append("|changedBy:")
                    .append(changedBy);
        }
        if (!changedAt.isEmpty()) {
            metadataBuilder.append("|changedAt:")
                    .append(changedAt);
        }
        return metadataBuilder.toString();
    }

    /**
     * Element names serve as node ids, so the node type is recognised by prefix: "CallActivity_12"
     * counts as a step, while "SequenceFlow_3" does not.
     */
    private static boolean isProcessNode(String localName) {
        return localName.startsWith("StartEvent_")
                || localName.startsWith("EndEvent_")
                || localName.startsWith("CallActivity_")
                || localName.startsWith("ServiceTask_")
                || localName.startsWith("ParallelGateway_")
                || localName.startsWith("ExclusiveGateway_")
                || localName.startsWith("InclusiveGateway_")
                || localName.startsWith("EventBasedGateway_")
                || localName.startsWith("SubProcess_");
    }

    /**
     * Adds every {{name}} found in the text. The target is a Set, so a placeholder seen in several
     * fields, or scanned again in a longer accumulated value, is kept once.
     */
    private static void addPlaceholdersFromText(String text, Set<String> collectedPlaceholders) {
        if (text == null || text.isEmpty()) {
            return;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        while (matcher.find()) {
            collectedPlaceholders.add(matcher.group(1));
        }
    }

    /**
     * Tries a lookup with no namespace first, then scans every attribute and matches either its
     * local name or "prefix:local". attr(r, "ifl:type") therefore finds the attribute whether the
     * parser reports it as prefix "ifl" with local "type" or as a single name. When nothing
     * matches, the result is an empty string, never null.
     */
    private static String attr(XMLStreamReader xmlReader, String attributeName) {
        String direct = xmlReader.getAttributeValue(null, attributeName);
        if (direct != null) {
            return direct;
        }

        for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
            String attributeLocalName = xmlReader.getAttributeLocalName(i);
            String attributePrefix = xmlReader.getAttributePrefix(i);
            String qualifiedName = (attributePrefix == null || attributePrefix.isEmpty())
                    ? attributeLocalName
                    : attributePrefix + ":" + attributeLocalName;

            if (attributeName.equals(attributeLocalName) || attributeName.equals(qualifiedName)) {
                return xmlReader.getAttributeValue(i);
            }
        }
        return "";
    }

    /**
     * Fills the map with normalized id to name, for entries that have both. A later entry with the
     * same id replaces the earlier name, and a null or non-array input leaves the map untouched.
     */
    private static void extractIdNameMapping(JsonNode nodeArray, Function<String, String> normalizeText, Map<String, String> targetMap) {
        if (nodeArray == null || !nodeArray.isArray()) {
            return;
        }

        for (JsonNode node : nodeArray) {
            String id = node.hasNonNull("id") ? normalizeText.apply(node.get("id").asText()) : "";
            String name = node.hasNonNull("name") ? normalizeText.apply(node.get("name").asText()) : "";
            if (!id.isEmpty() && !name.isEmpty()) {
                targetMap.put(id, name);
            }
        }
    }

    /**
     * Convert a collection into a JSON ArrayNode. If elements are already ObjectNode, add them directly.
     * Otherwise, add their string representation.
     */
    private static ArrayNode toArray(ObjectMapper mapper, Collection<?> values) {
        ArrayNode array = mapper.createArrayNode();
        // Null or empty input gives an empty array rather than null, so the caller can always set
        // the result on the root.
        if (values == null || values.isEmpty()) {
            return array;
        }
        for (Object value : values) {
            if (value instanceof ObjectNode node) {
                array.add(node);
            } else {
                array.add(value.toString());
            }
        }
        return array;
    }

    /**
     * Dispatches a start tag by name in a fixed order and returns after the first match, so the
     * order decides precedence. Inside step extensions, propertyTable, headerTable and cell are
     * handled before every other child is taken as a field name. Step and message-flow extension
     * children are claimed before any resource, process, step or sequence-flow matching is tried.
     */
    private void handleStartElement(XMLStreamReader xmlReader, BpmnParsingContext context) {
        String currentElementLocalName = xmlReader.getLocalName();
        // Every start tag becomes the key for the text that follows; the cell branches below may
        // replace it with a prefixed key.
        context.setCurrentTagForText(currentElementLocalName);

        if ("versionInfo".equals(currentElementLocalName)) {
            context.setInsideVersionInfo(true);
            return;
        }

        if (currentElementLocalName.startsWith("Collaboration_")) {
            context.getCollaborationNode().put("name", attr(xmlReader, "name"));
            return;
        }

        if (currentElementLocalName.startsWith("Documentation_")) {
            context.setInsideDocumentation(true);
            // Cleared on the start tag as well as the end tag, so text from an earlier
            // documentation block never carries over.
            context.getDocumentationText().setLength(0);
            return;
        }

        if (currentElementLocalName.startsWith("Participant_")) {
            context.setCurrentParticipantId(currentElementLocalName);
            context.setCurrentParticipantName(attr(xmlReader, "name"));
            // Participant fields wait in the context until the end tag, where the participant
            // object is built.
            context.setCurrentParticipantType(attr(xmlReader, "ifl:type"));
            context.setCurrentParticipantProcessRef(attr(xmlReader, "processRef"));
            return;
        }

        if (currentElementLocalName.startsWith("MessageFlow_")) {
            context.setInsideMessageFlow(true);
            context.setCurrentMessageFlowId(currentElementLocalName);
            context.setCurrentMessageFlowName(attr(xmlReader, "name"));
            context.setCurrentMessageFlowSourceRef(attr(xmlReader, "sourceRef"));
            context.setCurrentMessageFlowTargetRef(attr(xmlReader, "targetRef"));
            // A new map per flow, so extension values never leak from one flow into the next.
            context.setCurrentMessageFlowExtensionFields(new LinkedHashMap<>());
            return;
        }

        // Only a step's own extensionElements count, and only while both a process and a step are
        // open. The field name starts empty so that text before the first child is not stored.
        if ("extensionElements".equals(currentElementLocalName) && context.isInsideProcess() && context.isInsideStep()) {
            context.setInsideStepExtensions(true);
            context.setCurrentStepExtensionFieldName("");
            return;
        }

        if ("propertyTable".equals(currentElementLocalName)) {
            context.setInsidePropertyTable(true);
            return;
        }

        if ("headerTable".equals(currentElementLocalName)) {
            context.setInsideHeaderTable(true);
            return;
        }

        // Cells carry their column in the id attribute, and the prefixed tag tells the text
        // handler which table and column the value belongs to. A blank id leaves the tag as
        // "cell", so that text takes the plain step-field path instead.
        if ("cell".equals(currentElementLocalName) && context.isInsidePropertyTable()) {
            String idValue = attr(xmlReader, "id");
            if (StringUtils.isNotBlank(idValue)) {
                context.setCurrentTagForText("property-cell:" + idValue);
            }
            return;
        }
        if ("cell".equals(currentElementLocalName) && context.isInsideHeaderTable()) {
            String idValue = attr(xmlReader, "id");
            if (StringUtils.isNotBlank(idValue)) {
                context.setCurrentTagForText("header-cell:" + idValue);
            }
            return;
        }

        // Any other element inside step extensions names the field whose text follows, replacing
        // the previous field name.
        if (context.isInsideStepExtensions()) {
            context.setCurrentStepExtensionFieldName(currentElementLocalName);
            return;
        }

        // Checked after the step case, so message-flow extensions apply only when no step
        // extension block is open.
        if ("extensionElements".equals(currentElementLocalName) && context.isInsideMessageFlow()) {
            context.setInsideMessageFlowExtensions(true);
            return;
        }

        if (context.isInsideMessageFlowExtensions()) {
            context.setCurrentExtensionFieldName(currentElementLocalName);
            return;
        }

        if ("resource".equals(currentElementLocalName)) {
            context.setInsideResource(true);
            context.setCurrentResourceFields(new LinkedHashMap<>());
            return;
        }

        // Opening a process resets the per-process scope before any of its steps or flows are
        // read.
        if (currentElementLocalName.startsWith("Process_")) {
            context.setInsideProcess(true);
            context.setCurrentProcessId(currentElementLocalName);
            context.setCurrentProcessName(attr(xmlReader, "name"));
            context.resetProcessScope();
            return;
        }

        // Nested subprocesses push onto four parallel stacks: id, name, node names and adjacency.
        // The innermost subprocess is the last entry of each stack, and finalizeSubprocess pops
        // all four together.
        if (context.isInsideProcess() && currentElementLocalName.startsWith("SubProcess_")) {
            String subprocessName = attr(xmlReader, "name");
            context.getSubprocessIdStack().addLast(currentElementLocalName);
            context.getSubprocessNameStack().addLast(subprocessName);

            Map<String, String> nodeNamesById = new LinkedHashMap<>();
            Map<String, List<String>> adjacencyById = new LinkedHashMap<>();
            context.getSubprocessNodeNamesStack().addLast(nodeNamesById);
            context.getSubprocessAdjacencyStack().addLast(adjacencyById);

            return;
        }

        // SubProcess_ names are taken by the branch above first.
        if (context.isInsideProcess() && isProcessNode(currentElementLocalName)) {
            handleProcessNode(xmlReader, context, currentElementLocalName);
            return;
        }

        if (context.isInsideProcess() && currentElementLocalName.startsWith("SequenceFlow_")) {
            handleSequenceFlow(xmlReader, context);
        }
    }

    /**
     * Records an edge from sourceRef to targetRef. Inside a subprocess the edge goes to the
     * innermost subprocess's adjacency; otherwise it goes to the process map, which is created on
     * first use. Edges keep document order and duplicates, so two flows from StartEvent_1 give
     * {"StartEvent_1": ["ServiceTask_2", "ServiceTask_3"]}. Missing attributes are recorded as
     * empty strings.
     */
    private void handleSequenceFlow(XMLStreamReader xmlReader, BpmnParsingContext context) {
        String sourceRef = attr(xmlReader, "sourceRef");
        String targetRef = attr(xmlReader, "targetRef");

        if (!context.getSubprocessIdStack().isEmpty()) {
            Map<String, List<String>> adjacencyById = context.getSubprocessAdjacencyStack().peekLast();
            if (adjacencyById == null) {
                adjacencyById = new LinkedHashMap<>();
                context.getSubprocessAdjacencyStack().addLast(adjacencyById);
            }
            List<String> adjacencyList = adjacencyById.computeIfAbsent(sourceRef, k -> new ArrayList<>());
            adjacencyList.add(targetRef);
        } else {
            Map<String, List<String>> processAdjacency = context.getProcessAdjacency();
            if (processAdjacency == null) {
                processAdjacency = new LinkedHashMap<>();
                context.setProcessAdjacency(processAdjacency);
            }
            List<String> adjacencyList = processAdjacency.computeIfAbsent(sourceRef, k -> new ArrayList<>());
            adjacencyList.add(targetRef);
        }
    }

    /**
     * Maps raw extension field names to the JSON keys that buildMessageFlowSemanticLine reads.
     * Lookups are case-sensitive: "ComponentType" in the XML becomes "componentType" here, and
     * "WSSecurityType" becomes "wsSecurityType". Every setting is written, as an empty string when
     * absent, except httpMethod and credentialName, which become JSON null when empty.
     */
    private static ObjectNode buildAdapterNode(ObjectMapper objectMapper, Map<String, String> extensionFields) {
        String componentType = trim(extensionFields.get("ComponentType"));
        String transportProtocol = trim(extensionFields.get("TransportProtocol"));
        String messageProtocol = trim(extensionFields.get("MessageProtocol"));
        String authentication = trim(extensionFields.get("authentication"));
        String queryOptions = trim(extensionFields.get("queryOptions"));
        String authenticationMethod = trim(extensionFields.get("authenticationMethod"));
        String resourcePath = trim(extensionFields.get("resourcePath"));
        String connectWithTLS = trim(extensionFields.get("connectWithTLS"));
        String maxRetries = trim(extensionFields.get("maxRetries"));
        String deliveryState = trim(extensionFields.get("deliveryState"));
        String port = trim(extensionFields.get("port"));
        String destinationName = trim(extensionFields.get("destinationName"));
        String userRole = trim(extensionFields.get("userRole"));
        String encrypt = trim(extensionFields.get("encrypt"));
        String operation = trim(extensionFields.get("operation"));
        String httpAddressQuery = trim(extensionFields.get("httpAddressQuery"));
        String removeXmlDeclaration = trim(extensionFields.get("removeXmlDeclaration"));
        String removeExternalDTDs = trim(extensionFields.get("removeExternalDTDs"));
        String storageName = trim(extensionFields.get("storageName"));
        String stepid = trim(extensionFields.get("stepid"));
        String locationId = trim(extensionFields.get("locationId"));
        String senderAuthType = trim(extensionFields.get("senderAuthType"));
        String jsonNamespaceSeparator = trim(extensionFields.get("jsonNamespaceSeparator"));
        String transportProtocolVersion = trim(extensionFields.get("TransportProtocolVersion"));
        String messageProtocolVersion = trim(extensionFields.get("MessageProtocolVersion"));
        String componentVersion = trim(extensionFields.get("componentVersion"));
        String direction = trim(extensionFields.get("direction"));
        String system = trim(extensionFields.get("system"));
        String address = trim(extensionFields.get("urlPath"));
        String messageType = trim(extensionFields.get("messageType"));
        String aggregationAlgorithm = trim(extensionFields.get("aggregationAlgorithm"));
        String xpathType = trim(extensionFields.get("xpathType"));
        String wSSecurity = trim(extensionFields.get("WSSecurity"));
        String wSSecurityType_outbound = trim(extensionFields.get("WSSecurityType_outbound"));
        String requestTimeout = trim(extensionFields.get("requestTimeout"));
        String allowChunking = trim(extensionFields.get("allowChunking"));

        String fileName = trim(extensionFields.get("fileName"));
        String path = trim(extensionFields.get("path"));
        String host = trim(extensionFields.get("host"));
        String fileExist = trim(extensionFields.get("fileExist"));
        String useTempFile = trim(extensionFields.get("useTempFile"));
        String tempFileName = trim(extensionFields.get("tempFileName"));
        String autoCreate = trim(extensionFields.get("autoCreate"));
        String flatten = trim(extensionFields.get("flatten"));
        String sftpSecEnabled = trim(extensionFields.get("sftpSecEnabled"));
        String disconnect = trim(extensionFields.get("disconnect"));
        String connectTimeout = trim(extensionFields.get("connectTimeout"));
        String wsSecurityType = trim(extensionFields.get("WSSecurityType"));
        String proxyHost = trim(extensionFields.get("proxyHost"));
        String proxyPort = trim(extensionFields.get("proxyPort"));
        String proxyType = trim(extensionFields.get("proxyType"));
        String soapWsdlURL = trim(extensionFields.get("soapWsdlURL"));
        String soapWsdlPortName = trim(extensionFields.get("soapWsdlPortName"));
        String soapServiceName = trim(extensionFields.get("soapServiceName"));
        String operationName = trim(extensionFields.get("operationName"));
        String layoutOutbound = trim(extensionFields.get("Layout_outbound"));
        String userNameTokenOption = trim(extensionFields.get("UserNameTokenOption"));
        String userNameTokenCredentialName = trim(extensionFields.get("UserNameTokenCredentialName"));
        String compressMessage = trim(extensionFields.get("CompressMessage"));
        String setTimeStamp = trim(extensionFields.get("SetTimeStamp"));

        // The address falls back from urlPath to httpAddressWithoutQuery and then to address,
        // taking the first non-empty one.
        if (address.isEmpty()) {
            address = trim(extensionFields.get("httpAddressWithoutQuery"));
        }
        if (address.isEmpty()) {
            address = trim(extensionFields.get("address"));
        }

        String queueNameInbound = trim(extensionFields.get("QueueName_inbound"));
        String queueNameOutbound = trim(extensionFields.get("QueueName_outbound"));
        String httpMethod = trim(extensionFields.get("httpMethod"));
        // alias takes priority over credentialName when both are set.
        String credentialName = "";
        if (!trim(extensionFields.get("alias")).isEmpty()) {
            credentialName = trim(extensionFields.get("alias"));
        } else if (!trim(extensionFields.get("credentialName")).isEmpty()) {
            credentialName = trim(extensionFields.get("credentialName"));
        }

        ObjectNode adapterNode = objectMapper.createObjectNode();
        adapterNode.put("componentType", componentType);
        adapterNode.put("removeXmlDeclaration", removeXmlDeclaration);
        adapterNode.put("wsSecurityType", wsSecurityType);
        adapterNode.put("removeExternalDTDs", removeExternalDTDs);
        adapterNode.put("transportProtocol", transportProtocol);
        adapterNode.put("messageProtocol", messageProtocol);
        adapterNode.put("transportProtocolVersion", transportProtocolVersion);
        adapterNode.put("messageProtocolVersion", messageProtocolVersion);
        adapterNode.put("queueNameInbound", queueNameInbound);
        adapterNode.put("queueNameOutbound", queueNameOutbound);
        adapterNode.put("componentVersion", componentVersion);
        adapterNode.put("direction", direction);
        adapterNode.put("system", system);
        adapterNode.put("address", address);
        adapterNode.put("userRole", userRole);
        adapterNode.put("locationId", locationId);
        adapterNode.put("encrypt", encrypt);
        adapterNode.put("jsonNamespaceSeparator", jsonNamespaceSeparator);
        adapterNode.put("operation", operation);
        adapterNode.put("storageName", storageName);
        adapterNode.put("messageType", messageType);
        adapterNode.put("httpAddressQuery", httpAddressQuery);
        adapterNode.put("aggregationAlgorithm", aggregationAlgorithm);
        adapterNode.put("stepid", stepid);
        adapterNode.put("xpathType", xpathType);
        adapterNode.put("authentication", authentication);
        adapterNode.put("queryOptions", queryOptions);
        adapterNode.put("authenticationMethod", authenticationMethod);
        adapterNode.put("resourcePath", resourcePath);
        adapterNode.put("WSSecurity", wSSecurity);
        adapterNode.put("WSSecurityType_outbound", wSSecurityType_outbound);
        adapterNode.put("proxyHost", proxyHost);
        adapterNode.put("proxyPort", proxyPort);
        adapterNode.put("proxyType", proxyType);
        adapterNode.put("soapWsdlURL", soapWsdlURL);
        adapterNode.put("soapWsdlPortName", soapWsdlPortName);
        adapterNode.put("soapServiceName", soapServiceName);
        adapterNode.put("operationName", operationName);
        adapterNode.put("Layout_outbound", layoutOutbound);
        adapterNode.put("UserNameTokenOption", userNameTokenOption);
        adapterNode.put("UserNameTokenCredentialName", userNameTokenCredentialName);
        adapterNode.put("CompressMessage", compressMessage);
        adapterNode.put("SetTimeStamp", setTimeStamp);
        adapterNode.put("requestTimeout", requestTimeout);
        adapterNode.put("allowChunking", allowChunking);
        adapterNode.put("fileName", fileName);
        adapterNode.put("path", path);
        adapterNode.put("host", host);
        adapterNode.put("fileExist", fileExist);
        adapterNode.put("useTempFile", useTempFile);
        adapterNode.put("tempFileName", tempFileName);
        adapterNode.put("autoCreate", autoCreate);
        adapterNode.put("flatten", flatten);
        adapterNode.put("sftpSecEnabled", sftpSecEnabled);
        adapterNode.put("disconnect", disconnect);
        adapterNode.put("connectTimeout", connectTimeout);
        adapterNode.put("connectWithTLS", connectWithTLS);
        adapterNode.put("maxRetries", maxRetries);
        adapterNode.put("deliveryState", deliveryState);
        adapterNode.put("port", port);
        adapterNode.put("destinationName", destinationName);

        adapterNode.put("senderAuthType", senderAuthType);
        if (httpMethod.isEmpty()) {
            adapterNode.putNull("httpMethod");
        } else {
            adapterNode.put("httpMethod", httpMethod);
        }

        if (credentialName.isEmpty()) {
            adapterNode.putNull("credentialName");
        } else {
            adapterNode.put("credentialName", credentialName);
        }

        return adapterNode;
    }

    private static String trim(String value) {
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Registers a flow node with its element name as id: in the flat id-to-name map, the global
     * steps array, the id lookup, and the node-name map of the innermost subprocess or else the
     * process. It then opens the step scope with fresh field maps, which handleEndElement reads
     * when the same-named end tag arrives. A second node with the same id replaces the name in the
     * flat map but adds a second entry to the steps array.
     */
    private void handleProcessNode(XMLStreamReader xmlReader, BpmnParsingContext context, String currentElementLocalName) {
        String flowNodeName = attr(xmlReader, "name");

        context.getGlobalModelStepIdsNode().put(currentElementLocalName, flowNodeName);

        ObjectNode stepNode = context.getObjectMapper().createObjectNode();
        stepNode.put("name", flowNodeName);
        stepNode.put("id", currentElementLocalName);
        stepNode.put("process", context.getCurrentProcessName());
        // The innermost open subprocess, if any, is recorded by name.
        if (!context.getSubprocessNameStack().isEmpty()) {
            stepNode.put("subprocess", context.getSubprocessNameStack().peekLast());
        }
        context.getGlobalModelStepsArray().add(stepNode);

        context.setInsideStep(true);
        context.setCurrentStepId(currentElementLocalName);
        context.setCurrentStepNode(stepNode);
        context.setCurrentStepExtensionFields(new LinkedHashMap<>());
        context.setPropertyFields(new LinkedHashMap<>());
        context.setHeaderFields(new LinkedHashMap<>());

        context.getStepNodesById().put(currentElementLocalName, stepNode);

        if (!context.getSubprocessIdStack().isEmpty()) {
            Map<String, String> nodeNamesById = context.getSubprocessNodeNamesStack().peekLast();
            if (nodeNamesById != null) {
                nodeNamesById.put(currentElementLocalName, flowNodeName);
            }
        } else {
            context.getProcessNodeNamesById().put(currentElementLocalName, flowNodeName);
        }
    }

    /**
     * Routes one trimmed text chunk by the current scope, checked in this order: versionInfo,
     * documentation, step extensions, message-flow extensions, resource, header table, property
     * table. Whitespace-only text is dropped. Chunks for the same field are joined without a
     * separator, so text split by child elements loses the spaces between its parts.
     */
    private void handleCharacters(XMLStreamReader xmlReader, BpmnParsingContext context) {
        String textContent = xmlReader.getText();
        if (textContent == null || textContent.trim().isEmpty()) {
            return;
        }

        String trimmedText = textContent.trim();

        if (context.isInsideVersionInfo()) {
            // versionInfo children map to iflow keys, with changeBy and changeAt stored as
            // changedBy and changedAt; any other child is ignored.
            switch (context.getCurrentTagForText()) {
                case "name" -> context.getIntegrationFlowNode().put("name", trimmedText);
                case "package" -> context.getIntegrationFlowNode().put("package", trimmedText);
                case "version" -> context.getIntegrationFlowNode().put("version", trimmedText);
                case "changeBy" -> context.getIntegrationFlowNode().put("changedBy", trimmedText);
                case "changeAt" -> context.getIntegrationFlowNode().put("changedAt", trimmedText);
                default -> {
                }
            }
            return;
        }

        if (context.isInsideDocumentation()) {
            context.getDocumentationText().append(trimmedText);
            return;
        }

        // Text counts as step data only after a field name has been set inside the extensions.
        // Cell text then goes to a per-column list, one entry per row, and any other text is
        // appended to the named field.
        if (context.isInsideStepExtensions() && !context.getCurrentStepExtensionFieldName().isEmpty()) {
            String tag = context.getCurrentTagForText();
            if (tag != null && tag.startsWith("property-cell:")) {
                String key = tag.substring("property-cell:".length());
                // Each cell adds one value to its column list, so the nth value of every column
                // forms row n in appendMultiRowFields.
                context.getPropertyFields().computeIfAbsent(key, k -> new ArrayList<>()).add(trimmedText);
                return;
            }

            if (tag != null && tag.startsWith("header-cell:")) {
                String key = tag.substring("header-cell:".length());
                context.getHeaderFields().computeIfAbsent(key, k -> new ArrayList<>()).add(trimmedText);
                return;
            }

            String fieldName = context.getCurrentStepExtensionFieldName();
            String previousValue = context.getCurrentStepExtensionFields().getOrDefault(fieldName, "");
            context.getCurrentStepExtensionFields().put(fieldName, previousValue + trimmedText);
            return;
        }

        if (context.isInsideMessageFlowExtensions() && !context.getCurrentExtensionFieldName().isEmpty()) {
            String key = context.getCurrentExtensionFieldName();
            Map<String, String> extensionFields = context.getCurrentMessageFlowExtensionFields();
            String previousValue = extensionFields.getOrDefault(key, "");
            String appendedValue = previousValue + trimmedText;
            extensionFields.put(key, appendedValue);

            // Placeholders are scanned in the accumulated value, so a {{name}} split across chunks
            // is still found.
            addPlaceholdersFromText(appendedValue, context.getExternalParametersSet());

            // alias and credentialName values are collected as credentials for the whole document,
            // in addition to being kept in the flow's extension fields.
            if ("alias".equalsIgnoreCase(key) || "credentialName".equalsIgnoreCase(key)) {
                String candidate = appendedValue.trim();
                if (!candidate.isEmpty()) {
                    context.getCredentialsSet().add(candidate);
                }
            }

            if ("clientCertificates".equalsIgnoreCase(key)) {
                String certificatesText = appendedValue.trim();
                if (!certificatesText.isEmpty()) {
                    context.getCertificatesSet().add(certificatesText);
                }
            }
            return;
        }

        // Resource fields are keyed by the element that holds the text, e.g. name, type or
        // version, and the resource end tag reads them by those keys.
        if (context.isInsideResource()) {
            Map<String, String> currentResourceFields = context.getCurrentResourceFields();
            String tag = context.getCurrentTagForText();
            String previousValue = currentResourceFields.getOrDefault(tag, "");
            currentResourceFields.put(tag, previousValue + trimmedText);
            return;
        }

        if (context.isInsideHeaderTable()) {
            context.getHeaderTableText().append(trimmedText);
            return;
        }

        if (context.isInsidePropertyTable()) {
            context.getPropertyTableText().append(trimmedText);
        }
    }

    /**
     * Closes the scope opened by the matching start tag and turns the collected state into JSON:
     * participants, message flows with their adapter, resources, steps, subprocesses and
     * processes. Checks run in order and most return early; only unhandled end tags and the
     * Process_ branch reach the final reset of the text tag.
     */
    private void handleEndElement(XMLStreamReader xmlReader, BpmnParsingContext context) {
        String localName = xmlReader.getLocalName();

        if ("versionInfo".equals(localName)) {
            context.setInsideVersionInfo(false);
            return;
        }

        if (localName.startsWith("Documentation_")) {
            context.setInsideDocumentation(false);
            // The documentation is stored on the collaboration node, so a later documentation
            // block replaces an earlier one.
            context.getCollaborationNode().put("documentation", context.getDocumentationText().toString());
            context.getDocumentationText().setLength(0);
            return;
        }

        if (localName.startsWith("Participant_")) {
            ObjectNode participantNode = context.getObjectMapper().createObjectNode();
            participantNode.put("id", context.getCurrentParticipantId());
            participantNode.put("name", context.getCurrentParticipantName());
            participantNode.put("ifl_type", context.getCurrentParticipantType());

            // An empty processRef is stored as JSON null, which the description pass treats as
            // absent.
            if (context.getCurrentParticipantProcessRef() != null && !context.getCurrentParticipantProcessRef().isEmpty()) {
                participantNode.put("processRef", context.getCurrentParticipantProcessRef());
            } else {
                participantNode.putNull("processRef");
            }

            context.getParticipantsArray().add(participantNode);
            // Indexed by id so that a later sender flow can show the participant's name; only
            // participants that closed earlier in the stream are found.
            context.getParticipantById().put(context.getCurrentParticipantId(), participantNode);

            context.resetParticipantScope();
            return;
        }

        if ("extensionElements".equals(localName) && context.isInsideStepExtensions()) {
            context.setInsideStepExtensions(false);
            context.setCurrentStepExtensionFieldName("");
            return;
        }

        if ("extensionElements".equals(localName) && context.isInsideMessageFlowExtensions()) {
            context.setInsideMessageFlowExtensions(false);
            context.setCurrentExtensionFieldName("");
            return;
        }

        if (localName.startsWith("MessageFlow_")) {
            // The adapter is built from all extension fields gathered for this flow and attached
            // under "adapter".
            ObjectNode adapterNode = buildAdapterNode(context.getObjectMapper(), context.getCurrentMessageFlowExtensionFields());

            ObjectNode messageFlowNode = context.getObjectMapper().createObjectNode();
            messageFlowNode.put("id", context.getCurrentMessageFlowId());
            messageFlowNode.put("name", context.getCurrentMessageFlowName());
            messageFlowNode.put("sourceRef", context.getCurrentMessageFlowSourceRef());
            messageFlowNode.put("targetRef", context.getCurrentMessageFlowTargetRef());
            messageFlowNode.set("adapter", adapterNode);

            context.getMessageFlowsArray().add(messageFlowNode);

            // Sender flows also produce an endpoint record. Its name prefers the source
            // participant's name over the flow's own name. Its protocol is the transport protocol
            // unless that is empty or Not Applicable, in which case the component type is used, so
            // Not Applicable with ProcessDirect gives ProcessDirect.
            if (adapterNode.hasNonNull("direction") && "Sender".equalsIgnoreCase(adapterNode.get("direction").asText())) {
                String displayName = context.getCurrentMessageFlowName();
                ObjectNode possibleParticipantNode = context.getParticipantById().get(context.getCurrentMessageFlowSourceRef());
                if (possibleParticipantNode != null && possibleParticipantNode.hasNonNull("name")) {
                    displayName = possibleParticipantNode.get("name").asText();
                }

                String protocolForDisplay = adapterNode.path("transportProtocol").asText("");
                if (protocolForDisplay.isEmpty() || "Not Applicable".equalsIgnoreCase(protocolForDisplay)) {
                    protocolForDisplay = adapterNode.path("componentType").asText("");
                }

                ObjectNode endpointNode = context.getObjectMapper().createObjectNode();
                endpointNode.put("name", displayName);
                endpointNode.put("protocol", protocolForDisplay);
                endpointNode.put("address", adapterNode.path("address").asText(""));
                endpointNode.put("system", adapterNode.path("system").asText(""));

                // httpMethod is JSON null when empty, so the endpoint's method becomes null
                // instead of an empty string.
                if (adapterNode.has("httpMethod") && !adapterNode.get("httpMethod").isNull()) {
                    endpointNode.put("method", adapterNode.path("httpMethod").asText(""));
                } else {
                    endpointNode.putNull("method");
                }

                context.getInboundEndpoints().add(endpointNode);
            }

            context.setInsideMessageFlow(false);
            context.resetMessageFlowScope();
            return;
        }

        if (localName.equals("resource")) {
            context.setInsideResource(false);
            ObjectNode resourceNode = context.getObjectMapper().createObjectNode();
            Map<String, String> fields = context.getCurrentResourceFields();

            // Missing resource fields are written as empty strings, so every resource object has
            // the same five keys.
            resourceNode.put("name", fields.getOrDefault("name", ""));
            resourceNode.put("type", fields.getOrDefault("type", ""));
            resourceNode.put("version", fields.getOrDefault("version", ""));
            resourceNode.put("changeBy", fields.getOrDefault("changeBy", ""));
            resourceNode.put("changeAt", fields.getOrDefault("changeAt", ""));

            context.getResourcesArray().add(resourceNode);
            context.setCurrentResourceFields(new LinkedHashMap<>());
            return;
        }

        // Ending a cell clears the prefixed tag, so text after the cell is not added to that
        // column.
        if ("cell".equals(localName) && context.isInsidePropertyTable()) {
            context.setCurrentTagForText("");
            return;
        }
        if ("cell".equals(localName) && context.isInsideHeaderTable()) {
            context.setCurrentTagForText("");
            return;
        }

        if ("propertyTable".equals(localName)) {
            context.setInsidePropertyTable(false);
            return;
        }

        if ("headerTable".equals(localName)) {
            context.setInsideHeaderTable(false);
            return;
        }

        // A step ends when an end tag carries the step's own name. Its extension fields are copied
        // onto the step object, skipping empty ones, and a field with the same key as an existing
        // one, such as name, replaces it. Header and property columns become row arrays before the
        // step scope is reset.
        if (context.isInsideStep() && localName.equals(context.getCurrentStepId())) {
            ObjectNode stepNode = context.getCurrentStepNode();

            Map<String, String> fields = context.getCurrentStepExtensionFields();
            if (fields != null) {
                for (Map.Entry<String, String> entry : fields.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (value != null && !value.isEmpty()) {
                        stepNode.put(key, value);
                    }
                }
            }
            appendMultiRowFields(stepNode, "headers", context.getHeaderFields());
            appendMultiRowFields(stepNode, "properties", context.getPropertyFields());

            context.resetStepScope();
            return;
        }

        // Checked after the step case; a SubProcess_ element never opens a step scope, so it
        // cannot end one here.
        if (context.isInsideProcess() && localName.startsWith("SubProcess_")) {
            finalizeSubprocess(context);
            return;
        }

        // No return here: the text tag is cleared below, as for any other end tag.
        if (localName.startsWith("Process_")) {
            finalizeProcess(context);
        }

        context.setCurrentTagForText("");
    }

    // Turns the column values collected from propertyTable/headerTable cells into an array of row objects on the step node.
    private static void appendMultiRowFields(ObjectNode stepNode, String arrayFieldName, Map<String, List<String>> fieldMap) {
        if (MapUtils.isEmpty(fieldMap)) {
            return;
        }

        // putArray replaces any field of that name already copied from the step's extension
        // fields.
        ArrayNode arrayNode = stepNode.putArray(arrayFieldName);

        // The row count is the length of the longest column. For example {Name:[a, b], Value:[x]}
        // gives 2 rows, {Name:a, Value:x} and {Name:b}, because a shorter column simply has no
        // value in later rows.
        int rowCount = 0;
        for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
            List<String> values = entry.getValue();
            if (values != null && values.size() > rowCount) {
                rowCount = values.size();
            }
        }

        for (int row = 0; row < rowCount; row++) {
            ObjectNode rowNode = stepNode.objectNode();
            for (Map.Entry<String, List<String>> entry : fieldMap.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();

                String value = null;
                if (values != null && row < values.size()) {
                    value = values.get(row);
                }

                if (value != null && !value.isEmpty()) {
                    rowNode.put(key, value);
                }
            }

            arrayNode.add(rowNode);
        }
    }

    /**
     * Pops all four stacks together and writes one subprocess object with its parent process id,
     * its named nodes and its edges. Nodes with an empty name are left out of modelStepIds, but
     * their edges are kept.
     */
    private void finalizeSubprocess(BpmnParsingContext parsingContext) {
        String finishedSubprocessId = parsingContext.getSubprocessIdStack().removeLast();
        String finishedSubprocessName = parsingContext.getSubprocessNameStack().removeLast();
        Map<String, String> nodeNamesById = parsingContext.getSubprocessNodeNamesStack().removeLast();
        Map<String, List<String>> adjacencyById = parsingContext.getSubprocessAdjacencyStack().removeLast();

        ObjectNode subprocessNode = parsingContext.getObjectMapper().createObjectNode();
        subprocessNode.put("id", finishedSubprocessId);
        subprocessNode.put("name", finishedSubprocessName);
        subprocessNode.put("parentProcessId", parsingContext.getCurrentProcessId());

        ObjectNode modelStepIdsNode = parsingContext.getObjectMapper().createObjectNode();
        for (Map.Entry<String, String> entry : nodeNamesById.entrySet()) {
            String nodeId = entry.getKey();
            String nodeName = entry.getValue();
            if (nodeName == null || nodeName.isEmpty()) {
                continue;
            }
            modelStepIdsNode.put(nodeId, nodeName);
        }
        subprocessNode.set("modelStepIds", modelStepIdsNode);

        ObjectNode adjacencyNode = parsingContext.getObjectMapper().createObjectNode();
        for (Map.Entry<String, List<String>> entry : adjacencyById.entrySet()) {
            appendAdjacencyChildren(parsingContext, adjacencyNode, entry);
        }
        subprocessNode.set("adjacency", adjacencyNode);

        parsingContext.getSubprocessesArray().add(subprocessNode);
    }

    /**
     * Writes the process object from the top-level node names and edges, then closes the process
     * scope and clears its id and name. Nodes inside subprocesses are not in this map, because
     * handleProcessNode sends them to the subprocess instead.
     */
    private void finalizeProcess(BpmnParsingContext parsingContext) {
        ObjectNode processNode = parsingContext.getObjectMapper().createObjectNode();
        processNode.put("id", parsingContext.getCurrentProcessId());
        processNode.put("name", parsingContext.getCurrentProcessName());

        ObjectNode modelStepIdsNode = parsingContext.getObjectMapper().createObjectNode();
        for (Map.Entry<String, String> entry : parsingContext.getProcessNodeNamesById().entrySet()) {
            String nodeId = entry.getKey();
            String nodeName = entry.getValue();
            if (nodeName == null || nodeName.isEmpty()) {
                continue;
            }
            modelStepIdsNode.put(nodeId, nodeName);
        }
        processNode.set("modelStepIds", modelStepIdsNode);

        ObjectNode adjacencyNode = parsingContext.getObjectMapper().createObjectNode();
        for (Map.Entry<String, List<String>> entry : parsingContext.getProcessAdjacency().entrySet()) {
            appendAdjacencyChildren(parsingContext, adjacencyNode, entry);
        }
        processNode.set("adjacency", adjacencyNode);

        parsingContext.getProcessesArray().add(processNode);

        parsingContext.setInsideProcess(false);
        parsingContext.resetProcessScope();
        parsingContext.setCurrentProcessId("");
        parsingContext.setCurrentProcessName("");
    }

    /**
     * Copies one adjacency entry as nodeId mapped to an array of target ids, keeping order and
     * duplicates; a later call with the same nodeId replaces the array.
     */
    private void appendAdjacencyChildren(BpmnParsingContext parsingContext, ObjectNode adjacencyNode, Map.Entry<String, List<String>> entry) {
        String nodeId = entry.getKey();
        List<String> childIds = entry.getValue();
        ArrayNode childrenArray = parsingContext.getObjectMapper().createArrayNode();
        for (String childId : childIds) {
            childrenArray.add(childId);
        }
        adjacencyNode.set(nodeId, childrenArray);
    }
}
