package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Groups recorded messages for test case creation: per message group, the inbound messages and
 * the outbound messages by outbound group id. Groups keep the order of their integer group ids.
 */
public final class MessageGroupProcessor {

    /**
     * Outbound messages without an outbound group id share one list under this key.
     */
    private static final String NO_OUTBOUND_GROUP = "";

    private MessageGroupProcessor() {
    }

    /**
     * With filterIncompleteGroups, groups without an inbound message are left out, and so are B2B
     * groups without an outbound message, since they cannot be compared. A positive
     * maxCountOfGroups keeps only that many groups.
     */
    public static Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupAndFilterMessagesForTestCaseCreation(
        List<Message> messages,
        int maxCountOfGroups,
        boolean filterIncompleteGroups,
        IntegrationObject agentObject
    ) {
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groups = new LinkedHashMap<>();
        // Messages without a group id are dropped. The rest are sorted by integer group id, with a
        // null integer id placed last. The sort is stable, so messages keep their input order
        // within a group.
        messages.stream()
            .filter(message -> message.getGroupId() != null)
            .sorted(Comparator.comparing(Message::getGroupIdInt, Comparator.nullsLast(Comparator.naturalOrder())))
            .forEach(message -> {
                Pair<List<Message>, Map<String, List<Message>>> group = groups.computeIfAbsent(
                    message.getGroupId(), groupId -> Pair.of(new ArrayList<>(), new LinkedHashMap<>())
                );
                // Any direction other than INBOUND, including null, is filed as outbound.
                if (Direction.INBOUND.equals(message.getDirection())) {
                    group.getLeft().add(message);
                } else {
                    group.getRight()
                        .computeIfAbsent(StringUtils.defaultString(message.getOutboundGroupId(), NO_OUTBOUND_GROUP), key -> new ArrayList<>())
                        .add(message);
                }
            });

        Map<String, Pair<List<Message>, Map<String, List<Message>>>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Pair<List<Message>, Map<String, List<Message>>>> entry : groups.entrySet()) {
            // Filtering runs before the limit, so maxCountOfGroups counts only the groups that are
            // kept.
            if (filterIncompleteGroups && isIncomplete(entry.getValue(), agentObject)) {
                continue;
            }
            result.put(entry.getKey(), entry.getValue());
            // Zero or a negative value means no limit.
            if (maxCountOfGroups > 0 && result.size() == maxCountOfGroups) {
                break;
            }
        }
        return result;
    }

    private static boolean isIncomplete(Pair<List<Message>, Map<String, List<Message>>> group, IntegrationObject agentObject) {
        if (group.getLeft().isEmpty()) {
            return true;
        }
        // With a null agent object, only the inbound check applies.
        return agentObject != null && agentObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO && group.getRight().isEmpty();
    }
}
