package com.garravan.irt.testing.polling.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class AbstractPollingRequest implements Serializable {

    protected WsPollingStatus status;
    protected String reason;
    protected boolean finished;
    protected String errorMessage;
    protected boolean ignoreMessagesCache;

    /**
     * A cancel requested on the stored copy wins over the running state of the copy that is about
     * to replace it, so a concurrent update does not undo the cancel.
     */
    public static void updateStatusIfNecessary(AbstractPollingRequest oldPollingRequest, AbstractPollingRequest pollingRequest) {
        // Comparisons start from the constants, so null statuses simply leave the new status
        // unchanged.
        WsPollingStatus oldStatus = oldPollingRequest.getStatus();
        WsPollingStatus newStatus = pollingRequest.getStatus();
        // Example: stored CANCELED and incoming IN_PROGRESS gives CANCELED. Stored NEED_TO_CANCEL
        // and incoming IN_PROGRESS gives NEED_TO_CANCEL. An incoming COMPLETED or ERROR is kept as
        // is.
        if (WsPollingStatus.CANCELED.equals(oldStatus)
            && (WsPollingStatus.IN_PROGRESS.equals(newStatus) || WsPollingStatus.NEED_TO_CANCEL.equals(newStatus))) {
            pollingRequest.setStatus(WsPollingStatus.CANCELED);
        } else if (WsPollingStatus.NEED_TO_CANCEL.equals(oldStatus) && WsPollingStatus.IN_PROGRESS.equals(newStatus)) {
            pollingRequest.setStatus(WsPollingStatus.NEED_TO_CANCEL);
        }
    }
}
