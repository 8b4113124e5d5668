/*
 * Builds the import parameters for each supported function module and passes them to the
 * subclass's execute, which alone decides how the call travels. It then turns the generic
 * RfcResult back into typed results. Message lists go through toResponse, which maps each row of
 * the MESSAGES table to an AbapMessageEntry and derives the date bound for the next page. Message
 * content comes from the MESSAGE export parameter and is parsed into an XiMessage. The class holds
 * no state of its own.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.pro.integration.jco.dto.AbapMessageEntry;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * The RFC function modules of the ABAP integration engine that the program calls, independent of
 * how a call reaches the system.
 */
public abstract class AbstractDualStackRfcClient implements DualStackRfcClient {

    /**
     * Function module, table and parameter names are sent exactly as written; a misspelling
     * surfaces as a failed call, not a compile error.
     */
    static final String PING_FUNCTION = "RFC_PING";
    static final String MESSAGE_LIST_FUNCTION = "SXMB_GET_MESSAGE_LIST";
    static final String XI_MESSAGE_FUNCTION = "SXMB_GET_XI_MESSAGE";
    static final String MESSAGES_TABLE = "MESSAGES";

    /**
     * Calls one function module with the given import parameters and returns its export
     * parameters and tables.
     */
    protected abstract RfcResult execute(DualStackRfcContext dualStackRfcContext, String functionName, Map<String, Object> importParameters);

    /**
     * Success means only that execute returned without throwing; the empty result is discarded.
     */
    @Override
    public void testDualStackPing(DualStackRfcContext dualStackRfcContext) {
        execute(dualStackRfcContext, PING_FUNCTION, Map.of());
    }

    @Override
    public void testDualStackPolling(DualStackRfcContext dualStackRfcContext) {
        Map<String, Object> importParameters = new LinkedHashMap<>();
        // Asks for at most one entry and discards the result, so this test checks only that the
        // list call runs.
        importParameters.put("MAX_COUNT", 1);
        execute(dualStackRfcContext, MESSAGE_LIST_FUNCTION, importParameters);
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStack(
        DualStackRfcContext dualStackRfcContext,
        MessageHeaderID receiverDeterminationHeader,
        String fromDate,
        String toDate,
        int maxMessageCountInResult
    ) {
        Map<String, Object> importParameters = new LinkedHashMap<>();
        // defaultString turns a null header field into an empty string, so the function module
        // never receives a null for these six header parameters.
        importParameters.put("SENDER_PARTY", StringUtils.defaultString(receiverDeterminationHeader.getSenderPartyID()));
        importParameters.put("SENDER_SERVICE", StringUtils.defaultString(receiverDeterminationHeader.getSenderComponentID()));
        importParameters.put("INTERFACE_NAME", StringUtils.defaultString(receiverDeterminationHeader.getInterfaceName()));
        importParameters.put("INTERFACE_NAMESPACE", StringUtils.defaultString(receiverDeterminationHeader.getInterfaceNamespace()));
        importParameters.put("RECEIVER_PARTY", StringUtils.defaultString(receiverDeterminationHeader.getReceiverPartyID()));
        importParameters.put("RECEIVER_SERVICE", StringUtils.defaultString(receiverDeterminationHeader.getReceiverComponentID()));
        importParameters.put("FROM_TIMESTAMP", fromDate);
        importParameters.put("TO_TIMESTAMP", toDate);
        importParameters.put("MAX_COUNT", maxMessageCountInResult);
        // toDate is passed as the fallback bound, so a page with no execution times keeps the
        // caller's right bound.
        return toResponse(execute(dualStackRfcContext, MESSAGE_LIST_FUNCTION, importParameters), toDate);
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext, String referenceMessageId) {
        Map<String, Object> importParameters = new LinkedHashMap<>();
        importParameters.put("REF_MSGGUID", referenceMessageId);
        // No date filter applies here, so an empty result yields a null dateFilterRightBound.
        return toResponse(execute(dualStackRfcContext, MESSAGE_LIST_FUNCTION, importParameters), null);
    }

    @Override
    public XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version) {
        Map<String, Object> importParameters = new LinkedHashMap<>();
        importParameters.put("MSGGUID", msgGuid);
        importParameters.put("PID", pid);
        // The version is zero-padded to three digits: 7 becomes "007" and 12 becomes "012".
        importParameters.put("VERSION", String.format("%03d", version));
        RfcResult result = execute(dualStackRfcContext, XI_MESSAGE_FUNCTION, importParameters);
        Object message = result.exportParameters().get("MESSAGE");
        if (message == null) {
            throw new ApplicationException(String.format("Message %s (pipeline %s, version %d) was not returned by the dual-stack system", msgGuid, pid, version));
        }
        // Raw bytes are used as they are; any other value is read as Base64 text, which is the
        // form a JSON result carries bytes in.
        byte[] content = message instanceof byte[] bytes ? bytes : Base64.getDecoder().decode(message.toString());
        try {
            return XiMessage.parse(content);
        } catch (IOException ex) {
            throw new ApplicationException(String.format("Can't parse message %s returned by the dual-stack system", msgGuid), ex);
        }
    }

    /**
     * The next page ends where this one began: at the oldest execution time found.
     */
    private static GetMessagesFromDualStackResponse toResponse(RfcResult result, String toDate) {
        // A result without a MESSAGES table gives an empty list rather than an error.
        List<AbapMessageEntry> entries = result.tables().getOrDefault(MESSAGES_TABLE, List.of()).stream()
            .map(AbstractDualStackRfcClient::toAbapMessageEntry)
            .toList();
        // Takes the smallest non-null execution time by plain string comparison, e.g. "093000"
        // before "120000". If no entry has one, toDate is used instead.
        String dateFilterRightBound = entries.stream()
            .map(AbapMessageEntry::getExecutionTime)
            .filter(Objects::nonNull)
            .min(String::compareTo)
            .orElse(toDate);
        return new GetMessagesFromDualStackResponse(entries, dateFilterRightBound);
    }

    private static AbapMessageEntry toAbapMessageEntry(Map<String, String> row) {
        AbapMessageEntry entry = new AbapMessageEntry();
        entry.setMessageId(row.get("MSGGUID"));
        entry.setParentId(row.get("PARENTMSG"));
        entry.setPid(row.get("PID"));
        entry.setMessageState(row.get("MSGSTATE"));
        entry.setExecutionTime(row.get("EXETIMEST"));
        entry.setProcessingType(row.get("PROCESSTYPE"));
        // A missing or empty CHILDCOUNT becomes "0", so callers always get a count string; the
        // other fields may stay null.
        entry.setChildCount(StringUtils.defaultIfEmpty(row.get("CHILDCOUNT"), "0"));
        entry.setVersionsCount(row.get("VERS"));
        entry.setSenderParty(row.get("OB_PARTY"));
        entry.setSenderService(row.get("OB_SYSTEM"));
        entry.setReceiverParty(row.get("IB_PARTY"));
        entry.setReceiverService(row.get("IB_SYSTEM"));
        entry.setOutboundInterfaceName(row.get("OB_NAME"));
        entry.setOutboundInterfaceNamespace(row.get("OB_NS"));
        return entry;
    }

    /**
     * Export parameters keep whatever value type the transport delivers, while each table row maps
     * column names to strings.
     */
    public record RfcResult(Map<String, Object> exportParameters, Map<String, List<Map<String, String>>> tables) {
    }
}
