/*
 * Search criteria for the messages of one organization, by message, group, recording request and
 * test case ids and a single direction. They are built with builder(String) or with setters, and
 * can be copied with copyMessageSearchCriteria.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.Direction;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> messageIds;
    private List<String> groupIds;
    private List<String> recordingRequestIds;
    private List<String> testCaseIds;
    /**
     * A single value rather than a list; it stays null when left unset.
     */
    private Direction direction;

    public MessageSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private MessageSearchCriteria(
        String organizationId,
        List<String> messageIds,
        List<String> groupIds,
        List<String> recordingRequestIds,
        List<String> testCaseIds,
        Direction direction
    ) {
        super(organizationId);
        this.messageIds = messageIds;
        this.groupIds = groupIds;
        this.recordingRequestIds = recordingRequestIds;
        this.testCaseIds = testCaseIds;
        this.direction = direction;
    }

    /**
     * Returns the builder with the organization already set; calling organizationId on it again
     * would replace that value.
     */
    public static MessageSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Lists are copied, so the copy can be cut into parts without changing the original.
     */
    public static MessageSearchCriteria copyMessageSearchCriteria(MessageSearchCriteria source) {
        MessageSearchCriteria copy = new MessageSearchCriteria(source.getOrganizationId());
        // A null list stays null and an empty list gets an empty copy; the lists in the copy can
        // then be shortened without touching the source.
        copy.setMessageIds(source.getMessageIds() == null ? null : new ArrayList<>(source.getMessageIds()));
        copy.setGroupIds(source.getGroupIds() == null ? null : new ArrayList<>(source.getGroupIds()));
        copy.setRecordingRequestIds(source.getRecordingRequestIds() == null ? null : new ArrayList<>(source.getRecordingRequestIds()));
        copy.setTestCaseIds(source.getTestCaseIds() == null ? null : new ArrayList<>(source.getTestCaseIds()));
        copy.setDirection(source.getDirection());
        return copy;
    }
}
