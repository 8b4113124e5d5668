package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;

/**
 * Sends one inbound message of a test run to the test system and records the outcome on its
 * message run.
 */
public interface TestMessageSender {

    void sendMessage(Message inboundMessage, TestRun testRun, Agent agent, RequestContext requestContext, boolean batchMode);
}
