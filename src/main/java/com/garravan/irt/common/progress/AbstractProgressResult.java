/*
 * Holds the state of one long running process that a poller reads: timestamped progress lines,
 * start and end time, a duration, and error and warning texts that grow over time. Subclasses
 * supply requestId and organizationId. logProgress both debug-logs each line and stores it.
 * syncResult recomputes duration, and the two append methods add messages line by line.
 */
package com.garravan.irt.common.progress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * State of a long running process as the user sees it while polling: progress lines, timing and
 * the messages of failures and warnings.
 */
@Slf4j
@Getter
@Setter
@ToString
public abstract class AbstractProgressResult implements ProgressLogger, Serializable {

    private final String requestId;

    private final String organizationId;

    /**
     * Set when the object is constructed, so duration counts from creation and not from any later
     * start of work.
     */
    private final Date startTime = new Date();

    private Date endTime;

    /**
     * Milliseconds; while the process runs, syncResult keeps it at the time passed so far.
     */
    private long duration;

    private boolean finished;

    private String errorMessage;

    private String warningMessage;

    /**
     * No Lombok getter here, so the getProgressLogs method below is the only reader, and it hands
     * out a copy instead of the live list.
     */
    @Getter(AccessLevel.NONE)
    private final List<String> progressLogs = Collections.synchronizedList(new ArrayList<>());

    protected AbstractProgressResult(String requestId, String organizationId) {
        this.requestId = requestId;
        this.organizationId = organizationId;
    }

    @Override
    public ProgressLogger logProgress(String progressLog) {
        log.debug("[{}] {}", requestId, progressLog);
        // Each stored line starts with the current time, formatted by DATE_FORMAT_FOR_TRACES,
        // followed by a space and the text.
        progressLogs.add(String.format("%s %s", DATE_FORMAT_FOR_TRACES.format(new Date()), progressLog));
        return this;
    }

    public List<String> getProgressLogs() {
        // A synchronizedList must be locked by hand while it is iterated. Copying under its
        // monitor keeps a concurrent logProgress from breaking the copy.
        synchronized (progressLogs) {
            return new ArrayList<>(progressLogs);
        }
    }

    @Override
    public void syncResult() {
        // Until endTime is set, each call moves duration forward to the time passed so far. Once
        // endTime is set, repeated calls give the same value.
        Date until = endTime != null ? endTime : new Date();
        duration = until.getTime() - startTime.getTime();
    }

    public void appendToErrorMessage(String message) {
        errorMessage = append(errorMessage, message);
    }

    public void appendToWarningMessage(String message) {
        warningMessage = append(warningMessage, message);
    }

    private static String append(String current, String message) {
        // A blank current message is replaced rather than joined, so no leading separator appears.
        // For example, null, then "A", then "B" gives "A", a line separator, then "B".
        if (StringUtils.isBlank(current)) {
            return message;
        }
        return current + System.lineSeparator() + message;
    }
}
