/*
 * Lists message processing types, each with a title and a short name, and converts between them.
 * Lookups work by exact short name, part of a short name, exact title, or JSON, where JSON is
 * either the constant's name as a string or an object carrying a title field. For the three bridge
 * types, the type a message actually has depends on its processing stage, and
 * resolveLogConditionValue turns that into "2" for best effort and "1" otherwise. Static
 * predicates group the types into async, async/sync bridge and those allowed for confidential test
 * runs.
 */
package com.garravan.irt.common.model.enumeration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes Jackson write each constant as an object of its getter properties (title and shortName)
 * instead of its name; fromValue reads such an object back by its title.
 */
@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum ProcessingType {

    UNDEFINED("Undefined", "Undefined"),
    EXACTLY_ONCE("ExactlyOnce", "EO"),
    EXACTLY_ONCE_IN_ORDER("ExactlyOnceInOrder", "EOIO"),
    BEST_EFFORT("BestEffort", "BE"),
    ASYNC_SYNC_BRIDGE_EO("AsyncSyncBridgeEO", "EO (Async/Sync Bridge)"),
    ASYNC_SYNC_BRIDGE_EOIO("AsyncSyncBridgeEOIO", "EOIO (Async/Sync Bridge)"),
    SYNC_ASYNC_BRIDGE("SyncAsyncBridge", "BE (Sync/Async Bridge)");

    private String title;
    private String shortName;

    ProcessingType(String title, String shortName) {
        this.title = title;
        this.shortName = shortName;
    }

    public String getTitle() {
        return title;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Returns null, not an empty list, for null, empty or whitespace input; otherwise it returns
     * each constant whose short name contains the text, ignoring case, in declaration order.
     * Example: "eo" matches EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER and both async/sync bridges; "be"
     * matches BEST_EFFORT and SYNC_ASYNC_BRIDGE.
     */
    public static List<ProcessingType> convertFromPartOfShortName(String partOfShortName) {
        if (StringUtils.isBlank(partOfShortName)) {
            return null;
        }
        List<ProcessingType> enumElements = new ArrayList<>();
        for (ProcessingType processingType : ProcessingType.values()) {
            if (StringUtils.containsIgnoreCase(processingType.shortName, partOfShortName)) {
                enumElements.add(processingType);
            }
        }
        return enumElements;
    }

    /**
     * The match is exact and case-sensitive; "eo" or null matches nothing and ends in
     * IllegalArgumentException.
     */
    public static ProcessingType fromShortName(String shortName) {
        for (ProcessingType processingType : ProcessingType.values()) {
            if (processingType.getShortName().equals(shortName)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with short name '" + shortName + "' doesn't exist!");
    }

    public static ProcessingType fromTitle(String title) {
        for (ProcessingType processingType : ProcessingType.values()) {
            if (processingType.getTitle().equals(title)) {
                return processingType;
            }
        }
        throw new IllegalArgumentException("Processing type with title '" + title + "' doesn't exist!");
    }

    /**
     * The stage mapping below does the work. Example: SYNC_ASYNC_BRIDGE at AFTER_SENDER_MAPPING
     * maps to EXACTLY_ONCE, giving "1". Exceptions from that mapping pass through unchanged.
     */
    public static String resolveLogConditionValue(
        ProcessingType scenarioProcessingType,
        MessageProcessingStage stage
    ) {
        ProcessingType messageProcessingType = getMessageProcessingTypeFromScenarioProcessingTypeAndStage(
            scenarioProcessingType,
            stage
        );

        if (messageProcessingType.equals(ProcessingType.BEST_EFFORT)) {
            return "2";
        } else {
            return "1";
        }
    }

    /**
     * EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER and BEST_EFFORT are returned as they are, whatever the
     * stage, before the stage is read, so only bridge types and UNDEFINED reach the switch.
     * UNDEFINED throws IllegalArgumentException from the inner default of whichever stage it
     * meets. A null scenario type fails on the first equals call.
     */
    public static ProcessingType getMessageProcessingTypeFromScenarioProcessingTypeAndStage(
        ProcessingType scenarioProcessingType,
        MessageProcessingStage stage
    ) {
        if (
            scenarioProcessingType.equals(ProcessingType.EXACTLY_ONCE)
                || scenarioProcessingType.equals(ProcessingType.EXACTLY_ONCE_IN_ORDER)
                || scenarioProcessingType.equals(ProcessingType.BEST_EFFORT)
        ) {
            return scenarioProcessingType;
        }

        // Per stage: before sender mapping, each bridge gives its own side's type (BE, EO, EOIO);
        // after sender mapping, sync/async gives EO and both async/sync bridges give BE; sync
        // service response is always BE; after result mapping, sync/async gives BE and both
        // async/sync bridges give EO, including the EOIO one.
        switch (stage) {
            case BEFORE_SENDER_MAPPING: {
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return ProcessingType.BEST_EFFORT;
                    case ASYNC_SYNC_BRIDGE_EO:
                        return ProcessingType.EXACTLY_ONCE;
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return ProcessingType.EXACTLY_ONCE_IN_ORDER;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            }
            case AFTER_SENDER_MAPPING: {
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return ProcessingType.EXACTLY_ONCE;
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return ProcessingType.BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            }
            case SYNC_SERVICE_RESPONSE: {
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return ProcessingType.BEST_EFFORT;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            }
            case AFTER_RESULT_MAPPING: {
                switch (scenarioProcessingType) {
                    case SYNC_ASYNC_BRIDGE:
                        return ProcessingType.BEST_EFFORT;
                    case ASYNC_SYNC_BRIDGE_EO:
                    case ASYNC_SYNC_BRIDGE_EOIO:
                        return ProcessingType.EXACTLY_ONCE;
                    default:
                        throw new IllegalArgumentException("Only bridge scenario type is expected here, but was: " + scenarioProcessingType.name());
                }
            }
            default:
                throw new IllegalArgumentException("Unexpected stage: " + stage.name());
        }
    }

    /**
     * True only for the three non-bridge delivery types; bridges, UNDEFINED and null give false.
     */
    public static boolean isSuitableForTestCaseRunningWithConfidentialData(ProcessingType processingType) {
        return Arrays.asList(EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER, BEST_EFFORT).contains(processingType);
    }

    /**
     * BEST_EFFORT, SYNC_ASYNC_BRIDGE, UNDEFINED and null give false.
     */
    public static boolean isAsyncScenario(ProcessingType processingType) {
        return Arrays.asList(EXACTLY_ONCE, EXACTLY_ONCE_IN_ORDER, ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO).contains(processingType);
    }

    public static boolean isAsyncSyncBridgeScenario(ProcessingType processingType) {
        return Arrays.asList(ASYNC_SYNC_BRIDGE_EO, ASYNC_SYNC_BRIDGE_EOIO).contains(processingType);
    }

    /**
     * Turns a plain type into its bridge counterpart, the reverse of the BEFORE_SENDER_MAPPING
     * case above; bridge types and UNDEFINED come back unchanged.
     */
    public static ProcessingType getBridgeProcessingTypeByProcessingType(ProcessingType processingType) {
        switch (processingType) {
            case EXACTLY_ONCE:
                return ASYNC_SYNC_BRIDGE_EO;
            case EXACTLY_ONCE_IN_ORDER:
                return ASYNC_SYNC_BRIDGE_EOIO;
            case BEST_EFFORT:
                return SYNC_ASYNC_BRIDGE;
            default:
                return processingType;
        }
    }

    /**
     * A null object type or retrieving way counts as "not equal", so it does not stop the result
     * from being true when the type is UNDEFINED.
     */
    public static boolean checkIfUndefined(ProcessingType processingType, IntegrationObjectType objectType, ProMessagesRetrievingWay proMessagesRetrievingWay) {
        return ProcessingType.UNDEFINED.equals(processingType) && !IntegrationObjectType.RECEIVER_DETERMINATION.equals(objectType)
                && !ProMessagesRetrievingWay.PI_MESSAGE_LOG.equals(proMessagesRetrievingWay);
    }

    @JsonCreator
    public static ProcessingType fromValue(final JsonNode jsonNode) {
        for (ProcessingType type : ProcessingType.values()) {
            switch (jsonNode.getNodeType()) {
                case STRING:
                    if (type.name().equals(jsonNode.asText())) {
                        return type;
                    }
                    break;
                case OBJECT:
                    if (type.title.equals(jsonNode.get("title").asText())) {
                        return type;
                    }
                    break;
                default:
                    break;
            }
        }
        return null;
    }
}
