/*
 * Carries the ids of recording requests, test runs and testing template runs to poll, together
 * with a debug flag, a flag for ignoring the messages cache and a strategy for requests that end
 * up with nothing to poll. Instances are built only through the two static factories, and the
 * shorter factory fills in REGISTER as the strategy.
 */
package com.garravan.irt.testing.polling.model;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class CheckMessagesRequest {

    private List<String> recordingRequestIds;
    private List<String> testRunIds;
    private List<String> testingTemplateRunIds;
    private boolean debugMode;
    private boolean ignoreMessagesCache;
    private SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy;

    /**
     * A request with nothing left to poll is still registered, so its SKIPPED status can be read
     * like any other polling.
     */
    public static CheckMessagesRequest create(
        List<String> recordingRequestIds,
        List<String> testRunIds,
        List<String> testingTemplateRunIds,
        boolean debugMode,
        boolean ignoreMessagesCache
    ) {
        return create(recordingRequestIds, testRunIds, testingTemplateRunIds, debugMode, ignoreMessagesCache, SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER);
    }

    public static CheckMessagesRequest create(
        List<String> recordingRequestIds,
        List<String> testRunIds,
        List<String> testingTemplateRunIds,
        boolean debugMode,
        boolean ignoreMessagesCache,
        SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy
    ) {
        // No constructor is declared, so the implicit one is used here. Every field is then
        // assigned straight from the arguments, and the lists are stored by reference rather than
        // copied.
        CheckMessagesRequest checkMessagesRequest = new CheckMessagesRequest();
        checkMessagesRequest.recordingRequestIds = recordingRequestIds;
        checkMessagesRequest.testRunIds = testRunIds;
        checkMessagesRequest.testingTemplateRunIds = testingTemplateRunIds;
        checkMessagesRequest.debugMode = debugMode;
        checkMessagesRequest.ignoreMessagesCache = ignoreMessagesCache;
        checkMessagesRequest.skippedGlobalPollingRequestsRegistrationStrategy = skippedGlobalPollingRequestsRegistrationStrategy;
        return checkMessagesRequest;
    }

    /**
     * Says what to do with a global polling request that has nothing left to poll: register it
     * anyway, leave it unregistered, or raise an error.
     */
    public enum SkippedGlobalPollingRequestsRegistrationStrategy {
        REGISTER,
        DO_NOT_REGISTER,
        THROW_AN_ERROR
    }
}
