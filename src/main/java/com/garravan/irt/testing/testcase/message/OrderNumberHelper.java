package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.DocumentHelper;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Order numbers tell which expected message a received message is compared with. They are read
 * from the payload with the order expressions of the recording configuration (separated by ";"
 * or new lines, values joined by "_").
 */
public final class OrderNumberHelper {

    private static final String DEFAULT_ORDER_NUMBER = "1";

    private OrderNumberHelper() {
    }

    /**
     * Counts only outbound messages that have a group id, and returns a mutable list. Groups with
     * two or more outbound messages, or with inbound ones only, are left out.
     */
    public static List<String> getGroupIdsHavingOneOutboundMessage(List<Message> messages) {
        Map<String, Long> outboundCountByGroupId = messages.stream()
            .filter(message -> Direction.OUTBOUND.equals(message.getDirection()) && message.getGroupId() != null)
            .collect(Collectors.groupingBy(Message::getGroupId, Collectors.counting()));
        return outboundCountByGroupId.entrySet().stream()
            .filter(entry -> entry.getValue() == 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * A group with a single outbound message needs no order number to be matched, and without
     * expressions the message keeps its number; both fall back to "1". With alphanumeric order
     * numbers forced, every other character is dropped.
     */
    public static String calculateOrderNumber(
        Message message,
        ComparisonSettings comparisonSettings,
        IntegrationObject.RecordingConfiguration recordingConfiguration,
        boolean forciblyUseOnlyAlphanumericOrderNumbers,
        boolean groupHasOneOutboundMessage,
        Supplier<byte[]> payloadSupplier
    ) {
        // A blank stored order number also falls back to "1".
        String fallback = StringUtils.defaultIfBlank(message.getOrderNumber(), DEFAULT_ORDER_NUMBER);
        String orderExpressions = recordingConfiguration != null ? recordingConfiguration.getOrderExpressions() : null;
        // This check runs before the expressions are read, so such a message never loads its
        // payload.
        if (Direction.OUTBOUND.equals(message.getDirection()) && groupHasOneOutboundMessage) {
            return DEFAULT_ORDER_NUMBER;
        }
        if (StringUtils.isBlank(orderExpressions)) {
            return fallback;
        }
        // The supplier is called only here, after both early returns.
        byte[] payload = payloadSupplier.get();
        // Splits on any run of ";", CR or LF. Found values are trimmed and joined, e.g. "A1" and
        // "7" give "A1_7". Expressions that find nothing are dropped, so "__" does not appear.
        String value = Arrays.stream(orderExpressions.split("[;\\r\\n]+"))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .map(expression -> DocumentHelper.extractMessageValueFromPayload(message.getMessageType(), expression, payload))
            .filter(Objects::nonNull)
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .collect(Collectors.joining("_"));
        if (forciblyUseOnlyAlphanumericOrderNumbers) {
            value = value.replaceAll("[^A-Za-z0-9]", "");
        }
        // If nothing was found, or stripping left nothing, the message's own number or "1" is
        // used.
        return StringUtils.defaultIfBlank(value, fallback);
    }
}
