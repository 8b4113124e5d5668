/*
 * Camel routes that turn a set of test run ids into individual test message sends and decide,
 * after each send, whether automatic message polling starts. Selection registers a polling request
 * first, then works per agent; a failure for one agent is recorded without stopping the others.
 * Each message is put on a distributed hazelcast-seda queue and sent by a bounded pool of
 * consumers, with delayed redelivery while the target iFlow is not deployed. A KeyHitCounter
 * tracks queued and running sends by key: it is incremented before enqueueing and decremented in a
 * finally block after consumption.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.framework.util.KeyHitCounter;
import com.garravan.irt.testing.testmessagesending.application.cpi.exception.IFlowIsNotDeployedException;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class TestMessageSenderRoute extends RouteBuilder {

    /**
     * Header holding the "inboundMessageId|testRunId|organizationId" key that the counter
     * increments and decrements.
     */
    public static final String TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER = "testMessageSendingProcessingKey";

    private static final String ERROR_MESSAGE_HEADER = "errorMessage";
    private static final String ERROR_MESSAGE_HEADER_VALUE = "${header.errorMessage}";
    private static final String BODY_VALUE_VALUE = "${body.value}";
    private static final String BODY_VALUE = "${body}";
    /**
     * Every send outcome, whether success, error or a missing run or message, ends at this
     * endpoint so the polling decision is always made.
     */
    private static final String ROUTE_PROCESSING_SENT_MESSAGE = "seda:processingSentMessage";
    /**
     * Number of concurrent consumers on the hazelcast-seda send queue; defaults to 5.
     */
    private final int messageSendingConcurrentConsumersLimit;
    /**
     * Global switch, default true, checked in the processing-sent route before automatic polling
     * is started.
     */
    private final boolean startPollingMessagesAutomatically;

    private final KeyHitCounter testMessageSendingCounter;

    public TestMessageSenderRoute(
            @Value("${irt.testing.message-sending-concurrent-consumers-limit:5}") int messageSendingConcurrentConsumersLimit,
            @Value("${irt.testing.cpi.start-polling-messages-automatically:true}") boolean startPollingMessagesAutomatically,
            @Qualifier("testMessageSendingCounter")
            KeyHitCounter testMessageSendingCounter
    ) {
        this.messageSendingConcurrentConsumersLimit = messageSendingConcurrentConsumersLimit;
        this.startPollingMessagesAutomatically = startPollingMessagesAutomatically;
        this.testMessageSendingCounter = testMessageSendingCounter;
    }

    @Override
    public void configure() throws Exception {
        // Splits the requested test run ids. Only when some agents have runs tied to BE mock-data
        // testing are their receiver channels substituted, one agent at a time, before message
        // selection.
        from("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary")
            .routeId("testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessaryRoute")
            .bean("testMessageSenderService", "splitTestRunIds")
            .choice()
            .when(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.size()} > 0"))
            .split(simple("${body.agentIdToTestRunsRelatedToBeWithMockDataTesting.entrySet}")).setHeader("agentId", simple("${body.key}"))
            .setBody(simple("${body.value}"))
            .bean("beScenarioManagementService", "substituteBeReceiverChannelsIfNecessary")
            .end()
            .endChoice()
            .end()
            .to("direct:testing/selectRegressionTestMessageForTestRuns");

        // The split result is saved in a header because registering the polling request replaces
        // the body, and it is restored right after. Each agent entry gets its own try block, so an
        // error for one agent is logged, reported and its test run ids removed from the polling
        // request while the other agents continue.
        from("direct:testing/selectRegressionTestMessageForTestRuns")
            .routeId("testing/selectRegressionTestMessageForTestRuns")
            .log(LoggingLevel.INFO, log, "direct:testing/selectRegressionTestMessageForTestRuns: ${body}")
            .setHeader("splitTestRunIdsResult", body())
            .bean("wsPollingService", "registerNewAutomaticMessagePollingRequest")
            .setHeader("automaticMessagePollingRequestId", body())
            .setBody(simple("${header.splitTestRunIdsResult}"))
            .doTry()
            .split(simple("${body.agentIdToTestRunIds.entrySet}")).doTry()
            .setHeader("agentId", simple("${body.key}"))
            .setHeader("testRunIds", simple("${body.value}"))
            .setBody(simple("${body.value}"))
            .choice()
            .when(simple("${header.resendingMessages}"))
            .bean("testRunService", "getTestMessageGroupDataListForResendMessages")
            .endChoice()
            .otherwise()
            .bean("testRunMapper", "selectMessagesForRegressionTestRunning")
            .endChoice()
            .end()
            .setHeader("testMessageGroupDataList", simple("${body}"))
            .setBody(simple("${header.agentId}"))
            .bean("agentMapper", "getById")
            .setHeader("organizationId", simple("${body.organizationId}"))
            .choice()
            .when(simple("${body.platform} == 'CPI'"))
            .bean("wsPollingService", "updateAutomaticMessagePollingRequestAndSetRequestIdToTestMessageGroupData")
            .endChoice()
            .end()
            .to("direct:testing/prepareSendMessageDataList")
            .endDoTry()
            .doCatch(Throwable.class)
            .setHeader(ERROR_MESSAGE_HEADER,
                simple("Select and prepare send message data for test run ids ${header.testRunIds} failed. " +
                        "Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                ))
            .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
            .bean("testRunService", "handleErrorDuringTestRunning")
            .bean("wsPollingService", "deleteFailedTestRunIdsFromAutomaticMessagesPollingRequest")
            .endDoTry()
            .end()
            .endDoTry()
            .doFinally()
            .choice()
            .when(method("wsPollingService", "checkAutomaticMessagePollingRequestDeletionConditions"))
            .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .end()
            .end();

        // In partial test case running, all messages are queued first and only the needed part is
        // sent now; otherwise the full send data list is built.
        from("direct:testing/prepareSendMessageDataList")
            .routeId("testing/prepareSendMessageDataList")
            .choice()
            .when(simple("${body.deserializedAdditionalData.isUsePartialTestCaseRunning()}"))
            .bean("partialTestCaseRunningService", "storeMessagesIntoQueue")
            .bean("partialTestCaseRunningService", "getNeededPartOfMessages")
            .endChoice()
            .otherwise()
            .bean("testCaseRunningHelperService", "getSendMessageDataList")
            .endChoice()
            .end()
            .to(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);

        // One exchange per send item. Ids and polling flags are copied into headers and the key is
        // computed. The counter is incremented before enqueueing, so it covers messages that are
        // waiting as well as messages being sent. transferExchange=true carries headers across the
        // hazelcast queue.
        from(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.order)
            .log(LoggingLevel.INFO, log, Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel + ": ${body}")
            .split(body())
            .setHeader("testRunId", simple("${body.testRunId}"))
            .setHeader("inboundMessageId", simple("${body.inboundMessageId}"))
            .setHeader("automaticMessagePollingRequestId", simple("${body.automaticMessagePollingRequestId}"))
            .setHeader("disableAutomaticPolling", simple("${body.disableAutomaticPolling}"))
            .setHeader(TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER).method(this,
                "buildTestMessageSendingProcessingKey"
            )
            .process(exchange -> {
                testMessageSendingCounter.increment(exchange.getIn().getHeader(
                    TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER,
                    String.class
                ));
            })
            .log(LoggingLevel.DEBUG,
                log,
                "Adding ${header.%s} to the queue for message sending".formatted(
                    TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER
                )
            )
            .to("hazelcast-seda:testing/sendRegressionTestMessage?transferExchange=true")
            .end();

        // The finally block decrements the counter whatever the outcome, matching the increment
        // made before enqueueing.
        fromF("hazelcast-seda:testing/sendRegressionTestMessage?concurrentConsumers=%d&transferExchange=true",
            messageSendingConcurrentConsumersLimit
        )
            .routeId("testing/sendRegressionTestMessageRoute")
            .doTry()
            .to("direct:testing/sendRegressionTestMessageInternal")
            .endDoTry()
            .doFinally()
            .log(LoggingLevel.DEBUG,
                log,
                "Completed message sending processing for ${header.%s}".formatted(
                    TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER
                )
            )
            .process(exchange -> {
                testMessageSendingCounter.decrement(exchange.getIn().getHeader(
                    TEST_MESSAGE_SENDING_PROCESSING_KEY_HEADER,
                    String.class
                ));
            })
            .end();

        // Two error handlers are used. A not-deployed iFlow is retried up to 47 times at 5000 ms
        // intervals, about 235 seconds. After that the processing-sent route runs first, then the
        // error is recorded and sending is finished. Any other Throwable records the error and
        // then goes to processing-sent, without finishMessageSending.
        from("direct:testing/sendRegressionTestMessageInternal")
            .routeId("testing/sendRegressionTestMessageInternalRoute")
            .log(LoggingLevel.INFO, log, "Processing test message sending for: ${body}")
            .onException(IFlowIsNotDeployedException.class) // this type of exception is always delayed
            .log(LoggingLevel.INFO, log, "OnExceptionMethodCalled")
            .redeliveryDelay(5000)
            .maximumRedeliveries(47)
            .to(ROUTE_PROCESSING_SENT_MESSAGE)
            .setHeader(ERROR_MESSAGE_HEADER, simple(
                "Error occurred while sending message ${header.inboundMessageId} for test run ${header.testRunId}: " +
                    "${exception.message}"
            ))
            .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
            .bean("testMessageSenderService", "handleErrorDuringMessageSending")
            .bean("testMessageSenderService", "finishMessageSending")
            .end()
            .onException(Throwable.class)
            .setHeader(
                ERROR_MESSAGE_HEADER,
                simple("Error occurred while sending message ${header.inboundMessageId} for test run " +
                    "${header.testRunId}: ${exception.message}"
                )
            )
            .log(LoggingLevel.ERROR, log, ERROR_MESSAGE_HEADER_VALUE)
            .bean("testMessageSenderService", "handleErrorDuringMessageSending")
            .to(ROUTE_PROCESSING_SENT_MESSAGE)
            .end()
            .log(LoggingLevel.INFO, log,
                "Sending regression test message for testRun: ${header.testRunId}, inboundMessageId: ${header.inboundMessageId}"
            )
            .setBody(simple("${header.testRunId}"))
            .bean("testRunMapper", "getById")
            .setHeader("testRun", simple(BODY_VALUE))
            .setBody(simple("${header.inboundMessageId}"))
            .bean("messageMapper", "selectById")
            .setHeader("inboundMessage", simple(BODY_VALUE))
            .choice()
            .when(simple("${header.testRun} == null"))
            .log(LoggingLevel.ERROR, log, "Test run with id ${header.testRunId} was not found")
            .endChoice()
            .when(simple("${header.inboundMessage} == null"))
            .log(LoggingLevel.ERROR, log, "Inbound message with id ${header.inboundMessageId} was not found")
            .endChoice()
            .otherwise()
            .bean("testMessageSenderService", "sendMessage")
            .bean("testMessageSenderService", "finishMessageSending")
            .endChoice()
            .end()
            .to(ROUTE_PROCESSING_SENT_MESSAGE);

        // Consumes requests to roll back BE receiver channel substitutions.
        from("seda:testing/rollbackBeReceiverChannelsIfNecessary")
            .routeId("testing/rollbackBeReceiverChannelsIfNecessaryRoute")
            .bean("beScenarioManagementService", "rollbackBeReceiverChannelsIfNecessary");

        // Automatic polling starts only when processing returns a non-null body, the global
        // setting is on and the message did not disable polling; the polling takes the request
        // along in the body, so the stored polling request is deleted whenever there is a body.
        from(ROUTE_PROCESSING_SENT_MESSAGE)
            .routeId("processingSentMessageRoute")
            .bean("wsPollingService", "processingSentMessage")
            .setHeader("startPollingMessagesAutomatically", simple(String.valueOf(startPollingMessagesAutomatically)))
            .choice()
            .when(simple(
                BODY_VALUE + " != null" +
                    " && ${header.startPollingMessagesAutomatically} && ${header.disableAutomaticPolling} == false"
            ))
            .to("seda:startAutomaticMessagesPolling")
            .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .when(simple(BODY_VALUE + " != null"))
            .bean("wsPollingService", "deleteAutomaticMessagePollingRequest")
            .endChoice()
            .end();
    }

    /**
     * Joins the three headers with "|". For example, message "m1", run "t1" and organization "o1"
     * give "m1|t1|o1"; an absent header appears as "null" in the key.
     */
    String buildTestMessageSendingProcessingKey(Exchange exchange) {
        return "%s|%s|%s".formatted(
            exchange.getIn().getHeader("inboundMessageId"),
            exchange.getIn().getHeader("testRunId"),
            exchange.getIn().getHeader("organizationId")
        );
    }
}
