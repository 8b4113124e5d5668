/*
 * Holds the polling state for one integration object: its recording-request and test-run polling
 * requests, counters, flags and a progress log. Callers report per-message outcomes through
 * updateIntegrationPollingRequest, which picks the recording-request or test-run list from the
 * processing type and hands the update to the child whose entity id matches. The sent-message map,
 * advice list and progress log are all created empty on first read. Progress messages go to SLF4J
 * and are also stored with a timestamp; the debug-only variant stores them only when debugMode is
 * set.
 */
package com.garravan.irt.testing.polling.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.event.Level;

/**
 * The generated constructor takes only ownerGlobalPoolingRequestId and integrationObject, the
 * final fields without an initializer, so the three lists always start empty and are filled
 * through the references their getters return.
 */
@Getter
@RequiredArgsConstructor
@Slf4j
public class IntegrationObjectPollingRequest extends AbstractPollingRequest implements Serializable, ProgressLogger {

    /**
     * Forms the first half of the composite id built in getIntegrationObjectPollingRequestId.
     */
    private final String ownerGlobalPoolingRequestId;

    private final IntegrationObject integrationObject;

    private final List<RecordingRequestPollingRequest> recordingRequestPollingRequests = new ArrayList<>();

    private final List<TestRunPollingRequest> testRunPollingRequests = new ArrayList<>();

    private final List<MessageEntryPollingRequest> skippedMessageEntryPollingRequests = new ArrayList<>();

    /**
     * When false, logProgressIfDebugEnabled only writes to SLF4J and does not add to progressLogs.
     */
    @Setter
    private boolean debugMode;

    //concurrent map from sent XI message id to its test run polling request, created lazily
    @JsonIgnore
    @Setter
    private Map<String, TestRunPollingRequest> sentXiMessageIdToTestRunPollingRequestMap;

    @Setter
    private int totalCountOfTestRunResults = 0;

    /**
     * Changed by incCountOfProcessedRootMessageEntries, which also traces the new value.
     */
    @Setter
    private int countOfProcessedRootMessageEntries = 0;

    @Setter
    private int countOfSkippedRootMessageEntries = 0;

    @Setter
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    //list of message interfaces which should be polled
    @Setter
    private Set<String> messageInterfacesWhichShouldBePolled;

    @Setter
    private String urlOfAgentToConnect;

    @Setter
    private boolean hasGroupsWhichNeedsToBeTestedWithAggregator;

    @Setter
    private boolean hasGroupsWhichWereTestedWithoutAggregator;

    @Setter
    private String urlToGarravanCpiMessageBrowser;

    @Setter
    private List<AdviceEntity> adviceEntityList;

    @Setter
    private List<String> progressLogs;

    /**
     * Fixed type tag paired with getEntityId, which returns the integration object's id.
     */
    public String getEntityType() {
        return "INTEGRATION_OBJECT";
    }

    public String getEntityId() {
        return this.integrationObject.getId();
    }

    /**
     * Joins the owner id and integration object id with a pipe, for example owner "G1" and object
     * "IO7" give "G1|IO7"; it is used as the key in the counter trace logs.
     */
    public String getIntegrationObjectPollingRequestId() {
        return this.ownerGlobalPoolingRequestId + "|" + this.integrationObject.getId();
    }

    /**
     * Creates a ConcurrentHashMap on the first read, so a null passed to the setter is replaced by
     * a new empty map on the next call.
     */
    public Map<String, TestRunPollingRequest> getSentXiMessageIdToTestRunPollingRequestMap() {
        if (sentXiMessageIdToTestRunPollingRequestMap == null) {
            sentXiMessageIdToTestRunPollingRequestMap = new ConcurrentHashMap<>();
        }
        return sentXiMessageIdToTestRunPollingRequestMap;
    }

    /**
     * Same lazy creation as the map above: a null list becomes a new empty list on the first read.
     */
    public List<AdviceEntity> getAdviceEntityList() {
        if (adviceEntityList == null) {
            adviceEntityList = new ArrayList<>();
        }
        return adviceEntityList;
    }

    public List<String> getProgressLogs() {
        if (progressLogs == null) {
            progressLogs = new ArrayList<>();
        }
        return progressLogs;
    }

    /**
     * The trace message uses the composite id so that counters from different integration objects
     * can be told apart in the log.
     */
    public void incCountOfProcessedRootMessageEntries() {
        this.countOfProcessedRootMessageEntries++;
        log.trace("countOfProcessedRootMessageEntries for {} has become: {}", getIntegrationObjectPollingRequestId(), countOfProcessedRootMessageEntries);
    }

    public void incCountOfSkippedRootMessageEntries() {
        this.countOfSkippedRootMessageEntries++;
        log.trace("countOfSkippedRootMessageEntries for {} has become: {}", getIntegrationObjectPollingRequestId(), countOfSkippedRootMessageEntries);
    }

    /**
     * Recording requests are searched first, so an id that matches both lists resolves to the
     * recording request; the method returns null when neither list matches.
     */
    public AbstractEntityPollingRequest getAbstractEntityPollingRequestByOwnerEntityId(String ownerEntityId) {
        RecordingRequestPollingRequest recordingRequestPollingRequest = getRecordingRequestPollingRequestByRecordingRequestId(ownerEntityId);
        if (recordingRequestPollingRequest != null) {
            return recordingRequestPollingRequest;
        }
        return getTestRunPollingRequestByTestRunId(ownerEntityId);
    }

    public void updateIntegrationPollingRequest(
        MessageEntryPollingRequest messageEntryPollingRequest,
        String ownerEntityId,
        ReceivedMessageType processingType,
        MessagePollingResult messagePollingResult,
        MessageEntryPollingRequestStatus messageEntryPollingRequestStatus
    ) {
        // Only RECORDED_MESSAGE and BASELINE_TESTCASE_TESTING_RESULT select the recording-request
        // path; every other type, including null, goes to the test-run path.
        boolean isRecordingRequest = ReceivedMessageType.RECORDED_MESSAGE.equals(processingType)
            || ReceivedMessageType.BASELINE_TESTCASE_TESTING_RESULT.equals(processingType);
        updateIntegrationPollingRequest(messageEntryPollingRequest, ownerEntityId, isRecordingRequest, messagePollingResult, messageEntryPollingRequestStatus);
    }

    public void updateIntegrationPollingRequest(
        MessageEntryPollingRequest messageEntryPollingRequest,
        String ownerEntityId,
        boolean isRecordingRequest,
        MessagePollingResult messagePollingResult,
        MessageEntryPollingRequestStatus messageEntryPollingRequestStatus
    ) {
        // Only the first test run whose id equals ownerEntityId is updated, because of the break;
        // if none matches, the call has no effect.
        if (!isRecordingRequest) {
            for (TestRunPollingRequest testRunPollingRequest : getTestRunPollingRequests()) {
                if (testRunPollingRequest.getTestRun().getId().equals(ownerEntityId)) {
                    // The counter grows only for a non-null result that is SUCCESSFUL and not
                    // flagged as an unexpected test run result, so a successful but unexpected
                    // result updates the entities without counting.
                    if (messagePollingResult != null && MessagePollingStatus.SUCCESSFUL.equals(messagePollingResult.getStatus())
                        && !messagePollingResult.isUnexpectedTestRunResult()) {
                        testRunPollingRequest.incCountOfPolledMessagesOrGroups();
                    }
                    // A null result is passed on as a null status rather than skipped, so the
                    // child still records the entry status.
                    testRunPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, messagePollingResult != null ? messagePollingResult.getStatus() : null, messageEntryPollingRequestStatus);
                    break;
                }
            }
        } else {
            // The recording branch has no polled-message counter; it only forwards the update to
            // the first matching recording request.
            for (RecordingRequestPollingRequest recordingRequestPollingRequest : getRecordingRequestPollingRequests()) {
                if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(ownerEntityId)) {
                    recordingRequestPollingRequest.updatePollingRequestEntities(messageEntryPollingRequest, messagePollingResult != null ? messagePollingResult.getStatus() : null, messageEntryPollingRequestStatus);
                    break;
                }
            }
        }
    }

    @Override
    public ProgressLogger logProgress(String progressLog) {
        // Defaults to DEBUG level for the SLF4J side of the log.
        return logProgress(Level.DEBUG, progressLog);
    }

    public ProgressLogger logProgress(Level progressLogLevel, String progressLog) {
        // A null level skips SLF4J output, but the message is still stored below.
        if (progressLogLevel != null) {
            log.atLevel(progressLogLevel).log(progressLog);
        }
        // Each stored entry is prefixed with the current time formatted by DATE_FORMAT_FOR_TRACES;
        // returning this allows chained calls.
        getProgressLogs().add(String.format("%s %s", DATE_FORMAT_FOR_TRACES.format(new Date()), progressLog));
        return this;
    }

    public ProgressLogger logProgressIfDebugEnabled(String progressLog) {
        return logProgressIfDebugEnabled(Level.DEBUG, progressLog);
    }

    public ProgressLogger logProgressIfDebugEnabled(Level progressLogLevel, String progressLog) {
        // Outside debug mode the message reaches SLF4J only and nothing is stored; in debug mode
        // this behaves exactly like logProgress.
        if (!isDebugMode()) {
            if (progressLogLevel != null) {
                log.atLevel(progressLogLevel).log(progressLog);
            }
            return this;
        }
        return logProgress(progressLogLevel, progressLog);
    }

    /**
     * No-op implementation; this request keeps no result that needs syncing.
     */
    public void syncResult() {
        // do nothing
    }

    /**
     * Linear scan returning the first request whose recording request id equals the argument, or
     * null.
     */
    private RecordingRequestPollingRequest getRecordingRequestPollingRequestByRecordingRequestId(String recordingRequestId) {
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            if (recordingRequestPollingRequest.getRecordingRequest().getId().equals(recordingRequestId)) {
                return recordingRequestPollingRequest;
            }
        }
        return null;
    }

    /**
     * Linear scan returning the first request whose test run id equals the argument, or null.
     */
    private TestRunPollingRequest getTestRunPollingRequestByTestRunId(String testRunId) {
        for (TestRunPollingRequest testRunPollingRequest : testRunPollingRequests) {
            if (testRunPollingRequest.getTestRun().getId().equals(testRunId)) {
                return testRunPollingRequest;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints list sizes rather than their contents to keep the string short;
        // CollectionUtils.size gives 0 for a null collection, and the last five fields come from
        // the superclass.
        return "IntegrationObjectPollingRequest{" +
            "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", integrationObject.id=" + integrationObject.getId() +
            ", recordingRequestPollingRequests: " + CollectionUtils.size(recordingRequestPollingRequests) + " entries" +
            ", testRunPollingRequests: " + CollectionUtils.size(testRunPollingRequests) + " entries" +
            ", countOfProcessedRootMessageEntries=" + countOfProcessedRootMessageEntries +
            ", countOfSkippedRootMessageEntries=" + countOfSkippedRootMessageEntries +
            ", totalCountOfTestRunResults=" + totalCountOfTestRunResults +
            ", useNewPollingStrategyForProRegressionTestRuns=" + useNewPollingStrategyForProRegressionTestRuns +
            ", messageInterfacesWhichShouldBePolled=" + messageInterfacesWhichShouldBePolled +
            ", hasGroupsWhichNeedsToBeTestedWithAggregator=" + hasGroupsWhichNeedsToBeTestedWithAggregator +
            ", hasGroupsWhichWereTestedWithoutAggregator=" + hasGroupsWhichWereTestedWithoutAggregator +
            ", ignoreMessagesCache=" + ignoreMessagesCache +
            ", status=" + status +
            ", reason='" + reason + '\'' +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }

}
