/*
 * Holds the mutable state of one BPMN parse. Jackson nodes and arrays collect the normalized
 * output, and sets and maps gather names and ids in insertion order. Flags record which element
 * the parser is inside, while current-* fields and builders hold values until that element is
 * handled. The reset methods clear one scope at a time so the next participant, message flow,
 * process or step starts fresh. None of the reset methods touch the output collections, so one
 * instance accumulates results for a single document.
 */
package com.garravan.irt.service.iflowsearchcontent.domain;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

public class BpmnParsingContext {

    @Getter
    public final ObjectMapper objectMapper = new ObjectMapper();
    @Getter
    public final ObjectNode normalizedRootNode = objectMapper.createObjectNode();
    @Getter
    public final ObjectNode integrationFlowNode = objectMapper.createObjectNode();
    @Getter
    public final ObjectNode collaborationNode = objectMapper.createObjectNode();
    @Getter
    public final ArrayNode participantsArray = objectMapper.createArrayNode();
    @Getter
    public final ArrayNode messageFlowsArray = objectMapper.createArrayNode();
    @Getter
    public final ArrayNode resourcesArray = objectMapper.createArrayNode();
    @Getter
    public final ArrayNode processesArray = objectMapper.createArrayNode();
    @Getter
    public final ArrayNode subprocessesArray = objectMapper.createArrayNode();
    @Getter
    public final ObjectNode globalModelStepIdsNode = objectMapper.createObjectNode();
    @Getter
    public final ArrayNode globalModelStepsArray = objectMapper.createArrayNode();
    /**
     * LinkedHashSet drops duplicate names and keeps first-seen order, so the output lists come out
     * in a stable order.
     */
    @Getter
    public final Set<String> externalParametersSet = new LinkedHashSet<>();
    @Getter
    public final Set<String> credentialsSet = new LinkedHashSet<>();
    @Getter
    public final Set<String> certificatesSet = new LinkedHashSet<>();
    /**
     * Keyed by participant id, so a second put with the same id replaces the earlier node.
     */
    @Getter
    public final Map<String, ObjectNode> participantById = new LinkedHashMap<>();
    @Getter
    public final List<ObjectNode> inboundEndpoints = new ArrayList<>();

    @Getter
    @Setter
    public boolean insideVersionInfo;
    @Getter
    @Setter
    public boolean insideMessageFlow;
    @Getter
    @Setter
    public boolean insideMessageFlowExtensions;
    @Getter
    @Setter
    public boolean insideResource;
    @Getter
    @Setter
    public boolean insideProcess;
    @Getter
    @Setter
    public boolean insideHeaderTable;
    @Getter
    @Setter
    public boolean insidePropertyTable;
    @Getter
    @Setter
    public boolean insideDocumentation;

    /**
     * The string fields in this group start empty, and the reset methods set them back to empty
     * rather than null.
     */
    @Getter
    @Setter
    public String currentTagForText = "";
    @Getter
    @Setter
    public String currentParticipantId = "";
    @Getter
    @Setter
    public String currentParticipantName = "";
    @Getter
    @Setter
    public String currentParticipantType = "";
    @Getter
    @Setter
    public String currentParticipantProcessRef = "";
    @Getter
    @Setter
    public String currentMessageFlowId = "";
    @Getter
    @Setter
    public String currentMessageFlowName = "";
    @Getter
    @Setter
    public String currentMessageFlowSourceRef = "";
    @Getter
    @Setter
    public String currentMessageFlowTargetRef = "";
    @Getter
    @Setter
    public Map<String, String> currentMessageFlowExtensionFields = new LinkedHashMap<>();
    @Getter
    @Setter
    public String currentExtensionFieldName = "";
    @Getter
    @Setter
    public String currentProcessId = "";
    @Getter
    @Setter
    public String currentProcessName = "";
    @Getter
    @Setter
    public Map<String, String> processNodeNamesById = new LinkedHashMap<>();
    @Getter
    @Setter
    public Map<String, List<String>> processAdjacency = new LinkedHashMap<>();
    @Getter
    @Setter
    public Deque<String> subprocessIdStack = new ArrayDeque<>();
    @Getter
    @Setter
    public Deque<String> subprocessNameStack = new ArrayDeque<>();
    @Getter
    @Setter
    public Deque<Map<String, String>> subprocessNodeNamesStack = new ArrayDeque<>();
    @Getter
    @Setter
    public Deque<Map<String, List<String>>> subprocessAdjacencyStack = new ArrayDeque<>();
    @Getter
    @Setter
    public Map<String, String> currentResourceFields = new LinkedHashMap<>();

    /**
     * These builders are final and no reset method clears them, so their text stays until a caller
     * empties them.
     */
    @Getter
    public final StringBuilder headerTableText = new StringBuilder();
    @Getter
    public final StringBuilder propertyTableText = new StringBuilder();
    @Getter
    public final StringBuilder documentationText = new StringBuilder();

    @Getter
    @Setter
    private boolean insideStep;
    @Getter
    @Setter
    private boolean insideStepExtensions;
    @Getter
    @Setter
    private String currentStepId;
    @Getter
    @Setter
    private ObjectNode currentStepNode;
    @Getter
    @Setter
    private String currentStepExtensionFieldName;
    @Getter
    @Setter
    private Map<String, String> currentStepExtensionFields;
    /**
     * Both maps start empty, but resetStepScope sets them to null, so callers must assign new maps
     * after a reset before using them.
     */
    @Getter
    @Setter
    private Map<String, List<String>> propertyFields = new LinkedHashMap<>();
    @Getter
    @Setter
    private Map<String, List<String>> headerFields = new LinkedHashMap<>();
    /**
     * Final and never cleared by any reset, so it collects steps across the whole parse.
     */
    @Getter
    private final Map<String, ObjectNode> stepNodesById = new LinkedHashMap<>();

    @Getter
    @Setter
    private Map<String, String> currentPropertyRow = null;
    @Getter
    @Setter
    private List<Map<String, String>> currentHeaderRows = new ArrayList<>();
    @Getter
    @Setter
    private Map<String, String> currentHeaderRow = null;

    /**
     * Assigns new name and adjacency maps instead of clearing them, so maps already handed out
     * keep their contents; the four subprocess stacks are cleared in place.
     */
    public void resetProcessScope() {
        processNodeNamesById = new LinkedHashMap<>();
        processAdjacency = new LinkedHashMap<>();
        subprocessIdStack.clear();
        subprocessNameStack.clear();
        subprocessNodeNamesStack.clear();
        subprocessAdjacencyStack.clear();
    }

    /**
     * Also assigns a new extension-field map, so a map obtained before the reset still holds the
     * previous message flow's fields.
     */
    public void resetMessageFlowScope() {
        currentMessageFlowId = "";
        currentMessageFlowName = "";
        currentMessageFlowSourceRef = "";
        currentMessageFlowTargetRef = "";
        currentMessageFlowExtensionFields = new LinkedHashMap<>();
        currentExtensionFieldName = "";
    }

    /**
     * Clears only the four participant strings; participantById keeps every participant already
     * stored.
     */
    public void resetParticipantScope() {
        currentParticipantId = "";
        currentParticipantName = "";
        currentParticipantType = "";
        currentParticipantProcessRef = "";
    }

    /**
     * Package-private, unlike the other resets. It lowers both step flags and nulls the step node,
     * the extension map and both field maps, while leaving stepNodesById intact.
     */
    void resetStepScope() {
        this.insideStep = false;
        this.insideStepExtensions = false;
        this.currentStepId = "";
        this.currentStepNode = null;
        this.currentStepExtensionFieldName = "";
        this.currentStepExtensionFields = null;
        this.propertyFields = null;
        this.headerFields = null;
    }
}
