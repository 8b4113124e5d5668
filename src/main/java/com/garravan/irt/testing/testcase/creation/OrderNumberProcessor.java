/*
 * Works on message groups shaped as a pair of inbound messages and outbound messages by outbound
 * group id. calculateOrderNumbersForFilteredGroupedMessages sets an order number on each message
 * with a payload, leaving the calculation to OrderNumberHelper. It passes a supplier, so the blob
 * store is read only when the helper calls it. validateOrderNumber then looks within each outbound
 * group for messages sharing an order number, and either logs the clash or throws
 * DuplicatedOrderNumberException. Validation reads the order numbers already on the messages, so
 * it sees those that calculation set.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.testing.testcase.creation.exception.DuplicatedOrderNumberException;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Assigns order numbers to the messages of test case groups and checks that the outbound messages
 * of a group can be told apart by them.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class OrderNumberProcessor {

    /**
     * Used only by loadPayload, for messages that have a payload id but no attached entry.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * False when the property is not set; passed unchanged to OrderNumberHelper for every message.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    public void calculateOrderNumbersForFilteredGroupedMessages(
        IntegrationObject agentObject,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages,
        ComparisonSettings comparisonSettings,
        boolean batchMode
    ) {
        for (Pair<List<Message>, Map<String, List<Message>>> group : groupedMessages.values()) {
            List<Message> groupMessages = new ArrayList<>(group.getLeft());
            group.getRight().values().forEach(groupMessages::addAll);
            // Total minus inbound count is the number of outbound messages over all outbound
            // groups: 2 inbound and 1 outbound give 3 - 2 = 1, so true; two outbound messages,
            // even in different outbound groups, give false.
            boolean oneOutboundMessage = groupMessages.size() - group.getLeft().size() == 1;
            for (Message message : groupMessages) {
                // Messages with neither payload id nor attached entry keep whatever order number
                // they had.
                if (message.getPayloadId() == null && message.getPayloadEntry() == null) {
                    continue;
                }
                // agentObject must not be null, since its recording configuration is read for
                // every message with a payload.
                message.setOrderNumber(OrderNumberHelper.calculateOrderNumber(
                    message,
                    comparisonSettings,
                    agentObject.getRecordingConfiguration(),
                    forciblyUseOnlyAlphanumericOrderNumbers,
                    oneOutboundMessage,
                    () -> loadPayload(message, batchMode)
                ));
            }
        }
    }

    /**
     * Outbound messages of one outbound group that share an order number cannot be matched with
     * received messages. With allowDuplicates the clash is only logged.
     */
    public void validateOrderNumber(
        IntegrationObject agentObject,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedMessages,
        boolean allowDuplicates,
        String sourceId
    ) {
        // Keyed by order number across all groups, so the same duplicated number in two groups
        // gives one key with the messages of both.
        Map<String, List<String>> duplicatedOrderNumberToMessages = new LinkedHashMap<>();
        groupedMessages.forEach((groupId, group) -> group.getRight().values().forEach(outboundMessages -> {
            // A single outbound message in an outbound group cannot clash.
            if (outboundMessages.size() < 2) {
                return;
            }
            outboundMessages.stream()
                .collect(Collectors.groupingBy(message -> StringUtils.defaultString(message.getOrderNumber()), LinkedHashMap::new, Collectors.toList()))
                .forEach((orderNumber, messages) -> {
                    if (messages.size() > 1) {
                        duplicatedOrderNumberToMessages.computeIfAbsent(orderNumber, key -> new ArrayList<>())
                            .addAll(messages.stream().map(message -> StringUtils.defaultIfBlank(message.getTitle(), message.getId())).toList());
                    }
                });
        }));
        if (duplicatedOrderNumberToMessages.isEmpty()) {
            return;
        }
        // The text lists only the order numbers; the message names per number travel with the
        // exception.
        String errorMessage = String.format(
            "Outbound messages of %s (%s) have duplicated order numbers %s; check the order expressions of the object",
            agentObject.getId(), sourceId, duplicatedOrderNumberToMessages.keySet()
        );
        if (allowDuplicates) {
            log.warn(errorMessage);
            return;
        }
        throw new DuplicatedOrderNumberException(errorMessage, duplicatedOrderNumberToMessages);
    }

    /**
     * An attached entry is used before the store is asked; the store lookup is by payload id
     * within the message's organization, and a missing entry yields null instead of bytes.
     */
    private byte[] loadPayload(Message message, boolean batchMode) {
        BlobStoreEntry payloadEntry = message.getPayloadEntry() != null
            ? message.getPayloadEntry()
            : blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId(), batchMode);
        return payloadEntry != null ? payloadEntry.getDecompressedPayload() : null;
    }
}
