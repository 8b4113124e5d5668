/*
 * Models a polled root message with its owner, status, run and runtime location, and gathers the
 * results of polling each of its messages. Static factories build entries either with a given
 * owner and status, or as skipped roots with no owner, no status and an explanatory message. Two
 * helpers count SUCCESSFUL results across a list of entries.
 */
package com.garravan.irt.testing.polling.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One root message (CPI message processing log, B2B interchange, PI message) found during polling
 * and the results of polling its messages. Stored in the shared message entry map by its id, so a
 * later polling does not process the same root again.
 */
@Getter
@Setter
@ToString
public class MessageEntryPollingRequest implements Serializable {

    private String messageEntryId;
    private String integrationObjectId;
    private boolean root;
    private String ownerEntityId;
    private MessageEntryPollingRequestStatus status;
    private String runId;
    private Date startDate;
    private String runtimeLocationId;
    private String additionalMessage;
    /**
     * Final and created empty, so callers add results to this list instead of replacing it; Lombok
     * generates no setter for it.
     */
    private final List<MessagePollingResult> messagePollingResults = new ArrayList<>();

    public static MessageEntryPollingRequest create(
        String messageEntryId,
        String integrationObjectId,
        boolean root,
        String ownerEntityId,
        MessageEntryPollingRequestStatus status,
        Date startDate
    ) {
        // This short form leaves runId and runtimeLocationId null.
        return create(messageEntryId, integrationObjectId, root, ownerEntityId, status, null, startDate, null);
    }

    public static MessageEntryPollingRequest create(
        String messageEntryId,
        String integrationObjectId,
        boolean root,
        String ownerEntityId,
        MessageEntryPollingRequestStatus status,
        String runId,
        Date startDate,
        String runtimeLocationId
    ) {
        // Built through setters, so any field that isn't passed keeps its default:
        // additionalMessage stays null and the results list stays empty.
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest();
        messageEntryPollingRequest.setMessageEntryId(messageEntryId);
        messageEntryPollingRequest.setIntegrationObjectId(integrationObjectId);
        messageEntryPollingRequest.setRoot(root);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setStartDate(startDate);
        messageEntryPollingRequest.setRuntimeLocationId(runtimeLocationId);
        return messageEntryPollingRequest;
    }

    public static MessageEntryPollingRequest createForSkippedRootEntryForCpi(
        String messageEntryId,
        String integrationObjectId,
        String runId,
        String additionalMessage,
        Date startDate,
        String runtimeLocationId
    ) {
        // A skipped CPI root is a root entry with no owner and a null status, and the reason is
        // kept only in additionalMessage.
        MessageEntryPollingRequest messageEntryPollingRequest = create(messageEntryId, integrationObjectId, true, null, null, runId, startDate, runtimeLocationId);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    public static MessageEntryPollingRequest createForSkippedRootEntryForB2BScenario(
        String messageEntryId,
        String integrationObjectId,
        String additionalMessage,
        Date startDate
    ) {
        // Works like the CPI variant, but the short factory leaves the run id and the runtime
        // location null.
        MessageEntryPollingRequest messageEntryPollingRequest = create(messageEntryId, integrationObjectId, true, null, null, startDate);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * True when at least one result in any entry is SUCCESSFUL; a DOWNLOADED result alone doesn't
     * count, and an empty list gives false.
     */
    public static boolean checkIfAtLeastOneMessageWasDownloadedSuccessfully(List<MessageEntryPollingRequest> messageEntryPollingRequests) {
        return getCountOfSuccessfullyDownloadedPayloads(messageEntryPollingRequests) > 0;
    }

    /**
     * Counts results, not entries: two entries holding three and one SUCCESSFUL results give 4.
     * Results with any other status, including DOWNLOADED, are ignored, and a null list throws
     * when the loop starts.
     */
    public static int getCountOfSuccessfullyDownloadedPayloads(List<MessageEntryPollingRequest> messageEntryPollingRequests) {
        int count = 0;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequests) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                // Comparing from the constant side means a result with a null status is simply not
                // counted instead of throwing.
                if (MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }
}
