// Stand-in helper of the maker's Trading Partner Management clients: reads the B2B scenario details files (tpm/B2BScenarioDetails/<id>.json).
package com.garravan.integration.tpm.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * A details file is {"id", "AdministrativeData", "BusinessTransactions": [...]}; each business
 * transaction (B2B scenario) has "Id", "Activated", "UpdateStatus", "TransactionProperties" →
 * "Properties" (Name, Direction, Initiator, Reactor) and "BusinessTransactionActivities"[0] →
 * "ChoreographyProperties" → "Properties" with the blocks SENDER_SYSTEM, RECEIVER_SYSTEM (Label_Purpose),
 * SENDER_ADAPTER, RECEIVER_ADAPTER (CommunicationChannelTemplateId/Alias, Label_CommunicationChannelTemplateName),
 * SENDER_INTERCHANGE, RECEIVER_INTERCHANGE (MIGVersionId, Label_MIGName, Label_MIGVersion),
 * MAPPING (MAGVersionId, Label_MAGName, Label_MAGVersion, CUSTOM_MAPPING), PRE_PROCESSING and
 * POST_PROCESSING (Address); each block keeps its values under "Properties".
 */
final class B2BScenarioDetails {

    static final String KIND = "B2BScenarioDetails";

    private B2BScenarioDetails() {
    }

    static List<ObjectNode> transactions(JsonNode details) {
        List<ObjectNode> result = new ArrayList<>();
        JsonNode transactions = details == null ? null : details.get("BusinessTransactions");
        if (transactions instanceof ArrayNode array) {
            array.forEach(transaction -> {
                if (transaction instanceof ObjectNode objectNode) {
                    result.add(objectNode);
                }
            });
        }
        return result;
    }

    static String transactionProperty(JsonNode transaction, String key) {
        return text(transaction.path("TransactionProperties").path("Properties").path(key));
    }

    static String choreographyProperty(JsonNode transaction, String block, String key) {
        return text(transaction.path("BusinessTransactionActivities").path(0).path("ChoreographyProperties").path("Properties")
            .path(block).path("Properties").path(key));
    }

    // Version ids of the MIGs (first list) and MAGs (second list) the transactions use.
    static List<List<String>> integrationAdvisoryVersionIds(JsonNode details) {
        List<String> migs = new ArrayList<>();
        List<String> mags = new ArrayList<>();
        for (ObjectNode transaction : transactions(details)) {
            addIfPresent(migs, choreographyProperty(transaction, "SENDER_INTERCHANGE", "MIGVersionId"));
            addIfPresent(migs, choreographyProperty(transaction, "RECEIVER_INTERCHANGE", "MIGVersionId"));
            addIfPresent(mags, choreographyProperty(transaction, "MAPPING", "MAGVersionId"));
        }
        return List.of(migs, mags);
    }

    // Integration advisory objects are tracked by their import correlation group, so the reference names it.
    static TpmObjectReference integrationAdvisoryReference(RequestContext requestContext, TpmObjectType type, String kind, String versionId) {
        ObjectNode version = AbstractTpmClient.read(requestContext, kind, versionId);
        String objectId = version != null && version.hasNonNull("ImportCorrelationGroupId") ? version.get("ImportCorrelationGroupId").asText() : versionId;
        return new TpmObjectReference(type, objectId, versionId);
    }

    private static void addIfPresent(List<String> values, String value) {
        if (value != null && !value.isBlank() && !values.contains(value)) {
            values.add(value);
        }
    }

    private static String text(JsonNode node) {
        return node == null || node.isMissingNode() || node.isNull() ? null : node.asText();
    }
}
