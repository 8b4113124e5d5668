/*
 * Rewrites component ids and design object ids in place, and returns a new message header, each by
 * looking up the id's string form in the scenario mapping. The mapped value is split back into a
 * fixed number of parts. findMappedParts does every lookup and returns null when nothing is
 * mapped; each caller takes null to mean the id stays unchanged. The source and target system ids
 * are used only in the debug log.
 */
package com.garravan.irt.common.facade.scenariomapping;

import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Replaces the productive parts of a recorded message (sender, receiver, interface, scenario
 * header) by the test parts the organization mapped them to. The mapping is keyed by the string
 * form of the ids ("party|component", "name|namespace|swcv", the six header parts joined by "|");
 * parts without a mapping stay as they are.
 */
@Slf4j
public final class ScenarioMappingHelper {

    /**
     * Matched as a whole literal string, not as a regular expression.
     */
    private static final String ID_SEPARATOR = "|";

    private ScenarioMappingHelper() {
    }

    public static void applyMappingForCommunicationComponentIdAndDesignObjectId(
        CommunicationComponentID communicationComponentID,
        DesignObjectID designObjectID,
        ScenarioMapping scenarioMapping,
        String sourceSystemId,
        String targetSystemId
    ) {
        // The component id is mapped first and on its own; the design object id is still looked up
        // if the component had no mapping.
        applyMappingForCommunicationComponentId(communicationComponentID, scenarioMapping, sourceSystemId, targetSystemId);
        // A design object id has three parts: name, namespace and software component version.
        String[] mappedParts = findMappedParts(designObjectID.toString(), scenarioMapping, 3, sourceSystemId, targetSystemId);
        // When mapped, all three fields are overwritten, so a missing or empty part clears its
        // field; for example, "N|ns" leaves the version null.
        if (mappedParts != null) {
            designObjectID.setName(mappedParts[0]);
            designObjectID.setNamespace(mappedParts[1]);
            designObjectID.setSoftwareComponentVersionID(mappedParts[2]);
        }
    }

    public static void applyMappingForCommunicationComponentId(
        CommunicationComponentID communicationComponentID,
        ScenarioMapping scenarioMapping,
        String sourceSystemId,
        String targetSystemId
    ) {
        // Two parts, party then component; a mapped value of "|C" sets partyID to null and
        // componentID to C.
        String[] mappedParts = findMappedParts(communicationComponentID.toString(), scenarioMapping, 2, sourceSystemId, targetSystemId);
        if (mappedParts != null) {
            communicationComponentID.setPartyID(mappedParts[0]);
            communicationComponentID.setComponentID(mappedParts[1]);
        }
    }

    /**
     * Returns a new header; the given one is not changed.
     */
    public static MessageHeaderID mapMessageHeaderID(
        MessageHeaderID messageHeaderID,
        ScenarioMapping scenarioMapping,
        String sourceSystemId,
        String targetSystemId
    ) {
        String[] mappedParts = findMappedParts(messageHeaderID.toString(), scenarioMapping, 6, sourceSystemId, targetSystemId);
        // With no mapping, the six original fields are copied, so a new header equal in content is
        // still returned.
        if (mappedParts == null) {
            mappedParts = new String[] {
                messageHeaderID.getSenderPartyID(),
                messageHeaderID.getSenderComponentID(),
                messageHeaderID.getInterfaceName(),
                messageHeaderID.getInterfaceNamespace(),
                messageHeaderID.getReceiverPartyID(),
                messageHeaderID.getReceiverComponentID()
            };
        }
        // Parts are read in this fixed order, so a mapped value must list them in the same order.
        return MessageHeaderID.builder()
            .senderPartyID(mappedParts[0])
            .senderComponentID(mappedParts[1])
            .interfaceName(mappedParts[2])
            .interfaceNamespace(mappedParts[3])
            .receiverPartyID(mappedParts[4])
            .receiverComponentID(mappedParts[5])
            .build();
    }

    private static String[] findMappedParts(String id, ScenarioMapping scenarioMapping, int numberOfParts, String sourceSystemId, String targetSystemId) {
        // A missing mapping or a missing map yields null, which means no change.
        if (scenarioMapping == null || scenarioMapping.getScenarioIdToTestScenarioId() == null) {
            return null;
        }
        // Exact match on the id's toString(), so any difference in case or spacing misses the
        // mapping.
        String mappedId = scenarioMapping.getScenarioIdToTestScenarioId().get(id);
        if (mappedId == null) {
            return null;
        }
        log.debug("{} of system {} is mapped to {} for system {}", id, sourceSystemId, mappedId, targetSystemId);
        // Empty tokens are kept: "a||c" gives three tokens, "a", "" and "c", so positions stay
        // aligned.
        String[] parts = StringUtils.splitByWholeSeparatorPreserveAllTokens(mappedId, ID_SEPARATOR);
        String[] mappedParts = new String[numberOfParts];
        // Pads or cuts to numberOfParts: "a|b" for 3 parts gives a, b, null; extra tokens are
        // dropped; empty tokens become null.
        for (int i = 0; i < numberOfParts; i++) {
            mappedParts[i] = i < parts.length ? StringUtils.defaultIfEmpty(parts[i], null) : null;
        }
        return mappedParts;
    }
}
