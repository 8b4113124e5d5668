/*
 * Declares the dual-stack operations the program uses. AbstractDualStackRfcClient maps each of
 * them onto a function module call.
 */
package com.garravan.irt.service.rfc;

import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;

/**
 * RFC calls to the ABAP integration engine of a PI dual-stack system.
 */
public interface DualStackRfcClient {

    /**
     * Ends normally only if the system answers a ping.
     */
    void testDualStackPing(DualStackRfcContext dualStackRfcContext);

    /**
     * Only checks that the message list call runs.
     */
    void testDualStackPolling(DualStackRfcContext dualStackRfcContext);

    /**
     * Each call returns one page plus the right bound for fetching the next, older page.
     */
    GetMessagesFromDualStackResponse requestMessagesFromDualStack(
        DualStackRfcContext dualStackRfcContext,
        MessageHeaderID receiverDeterminationHeader,
        String fromDate,
        String toDate,
        int maxMessageCountInResult
    );

    GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(DualStackRfcContext dualStackRfcContext, String referenceMessageId);

    /**
     * Throws ApplicationException when the message is absent or can't be parsed.
     */
    XiMessage getXiMessage(DualStackRfcContext dualStackRfcContext, String msgGuid, String pid, int version);
}
