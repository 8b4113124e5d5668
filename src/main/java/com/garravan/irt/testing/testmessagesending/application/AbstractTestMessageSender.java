/*
 * Base class for the platform senders: it holds the blob store and message run DAOs for subclasses
 * and offers two helpers. One builds the HTTP headers of a resent inbound message from its
 * recorded trace headers, filtered by a fixed exclusion set and the optional forced header list.
 * The other logs a sending failure and marks the matching message run as sent with error, storing
 * the correlation id.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.enumeration.MessageRunStatus;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpHeaders;

@Slf4j
public abstract class AbstractTestMessageSender {

    // Headers that the transport sets itself; copying recorded values would break the request.
    private static final Set<String> NOT_COPIED_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The TreeSet uses case-insensitive order, so contains matches "content-length" or "HOST"
        // as well.
        NOT_COPIED_HEADERS.addAll(List.of(
            "Content-Length", "Host", "Connection", "Transfer-Encoding", "Authorization", "Cookie",
            "SAP_MessageProcessingLogID", "SAP_MplCorrelationId", "x-csrf-token"
        ));
    }

    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final MessageRunDao messageRunDao;

    protected AbstractTestMessageSender(BlobStoreEntryDao blobStoreEntryDao, MessageRunDao messageRunDao) {
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.messageRunDao = messageRunDao;
    }

    /**
     * Recorded trace headers of the inbound message are sent again. When the test configuration
     * forces headers, only those listed are copied. The correlation id goes as
     * SAP_MplCorrelationId for CPI.
     */
    protected HttpHeaders prepareHttpHeaders(
        Platform platform,
        String correlationId,
        Message.AdditionalData inboundMessageAdditionalData,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The blank Message only serves to parse trace properties out of the given additional
        // data.
        Message carrier = new Message();
        carrier.setDeserializedAdditionalData(inboundMessageAdditionalData);
        carrier.parseTraceMessageProperties();
        // Forcing applies only when it is enabled and the list is non-empty; enabled with an empty
        // list copies all eligible headers as usual.
        boolean onlyForcedHeaders = testConfiguration != null
            && testConfiguration.isDefineHeadersFromInboundMessageToSendForcibly()
            && CollectionUtils.isNotEmpty(testConfiguration.getHeadersToSendForcibly());
        for (RunStepProperty property : carrier.getTraceMessageProperties()) {
            // This check runs first, so even a forced header is dropped if it is in the exclusion
            // set.
            if (!PropertyType.TRACE_MESSAGE_HEADER.equals(property.getPropertyType())
                || StringUtils.isBlank(property.getName())
                || property.getValue() == null
                || NOT_COPIED_HEADERS.contains(property.getName())) {
                continue;
            }
            // Forced names are matched ignoring case.
            if (onlyForcedHeaders && testConfiguration.getHeadersToSendForcibly().stream().noneMatch(property.getName()::equalsIgnoreCase)) {
                continue;
            }
            // set replaces, so a header name recorded twice keeps the last value.
            httpHeaders.set(property.getName(), property.getValue());
        }
        // The recorded correlation header was excluded above; only this call sets it, for CPI with
        // a non-null id.
        if (Platform.CPI.equals(platform) && correlationId != null) {
            httpHeaders.set("SAP_MplCorrelationId", correlationId);
        }
        return httpHeaders;
    }

    /**
     * Logs the full stack trace as part of the message and stores the same text as the message
     * run's error; when no run matches the test run and inbound message, only the log is written.
     * The correlation id goes into the additional data, which is serialized again before the
     * update so the stored form carries it.
     */
    protected void logErrorAndUpdateMessageRun(String inboundMessageId, String testRunId, Exception ex, String correlationId, boolean batchMode) {
        String errorMessage = String.format("Error occurred while sending message %s for test run %s: %s",
            inboundMessageId, testRunId, ExceptionUtils.getStackTrace(ex)
        );
        log.error(errorMessage, ex);
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, batchMode);
        if (messageRun == null) {
            return;
        }
        messageRun.setErrorMessage(errorMessage);
        messageRun.setRunStatus(MessageRunStatus.SENT_WITH_ERROR);
        messageRun.getDeserializedAdditionalData().setCorrelationId(correlationId);
        messageRun.serializeAdditionalData();
        messageRunDao.update(messageRun, batchMode);
    }
}
