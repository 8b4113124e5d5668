/*
 * Mutable state holder with no methods of its own: boolean flags, "current" string fields, three
 * text buffers, JSON nodes, lookup maps and five deques, all public and also exposed through
 * Lombok-generated accessors. Lombok's setters cover only the non-final fields, so the buffers,
 * JSON nodes and deques can be changed in place but never replaced. The class does not enforce how
 * the flags, strings and stacks relate to each other; callers set and clear them.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ParsingContext {

    public boolean insideVersionInfo;
    public boolean insideDocumentation;
    public boolean insideMessageFlow;
    public boolean insideMessageFlowExtensions;
    public boolean insideResource;
    public boolean insideProcess;
    public boolean insideHeaderTable;
    public boolean insidePropertyTable;
    public String currentTagForText;
    public String currentParticipantId;
    public String currentParticipantName;
    public String currentParticipantType;
    public String currentParticipantProcessRef;
    public String currentMessageFlowId;
    public String currentMessageFlowName;
    public String currentMessageFlowSourceRef;
    public String currentMessageFlowTargetRef;
    public String currentExtensionFieldName;
    public String currentProcessId;
    public String currentProcessName;
    public final StringBuilder documentationText = new StringBuilder();
    public final StringBuilder headerTableText = new StringBuilder();
    public final StringBuilder propertyTableText = new StringBuilder();
    /**
     * The three JSON nodes below are built from this mapper. Field initializers run in declaration
     * order, so it must stay declared above them.
     */
    public final ObjectMapper objectMapper = new ObjectMapper();
    public final ObjectNode collaborationNode = objectMapper.createObjectNode();
    public final ObjectNode globalModelStepIdsNode = objectMapper.createObjectNode();
    public final ArrayNode globalModelStepsArray = objectMapper.createArrayNode();

    /**
     * These maps have no initializer and stay null until a caller assigns them, so reading them
     * earlier throws NullPointerException.
     */
    public Map<String, String> currentResourceFields;
    public Map<String, String> processNodeNamesById;
    public Map<String, List<String>> processAdjacency;
    public Map<String, Integer> processIndegree;
    public Map<String, Object> currentMessageFlowExtensionFields;

    /**
     * These five deques are separate objects. Nothing here keeps their depths equal, so an entry
     * in one lines up with the same depth in another only if callers push and pop all of them
     * together.
     */
    public final Deque<String> subprocessIdStack = new ArrayDeque<>();
    public final Deque<String> subprocessNameStack = new ArrayDeque<>();
    public final Deque<Map<String, String>> subprocessNodeNamesStack = new ArrayDeque<>();
    public final Deque<Map<String, List<String>>> subprocessAdjacencyStack = new ArrayDeque<>();
    public final Deque<Map<String, Integer>> subprocessIndegreeStack = new ArrayDeque<>();
}
