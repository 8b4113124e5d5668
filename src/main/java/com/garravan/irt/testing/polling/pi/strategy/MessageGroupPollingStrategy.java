package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.testing.polling.model.MessagePollingResult;

import java.util.List;

/**
 * Loads the messages of one PI message group, starting from the message the sender side received
 * (or the test message that was sent).
 */
public interface MessageGroupPollingStrategy {

    /**
     * Implementations decide which stages of the group they load from rootAfd, and in what order.
     */
    List<MessagePollingResult> pollMessageGroup(AdapterFrameworkIrtData rootAfd);
}
