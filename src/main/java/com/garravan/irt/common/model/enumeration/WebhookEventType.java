/*
 * Lists the ticket and transport events that webhooks are sent for, and maps each transport status
 * to its transport event.
 */
package com.garravan.irt.common.model.enumeration;

public enum WebhookEventType {

    TICKET_CREATED,
    TICKET_IN_TRANSPORT,
    TICKET_RESOLVED,
    TRANSPORT_CREATED,
    TRANSPORT_WAITING_FOR_APPROVAL,
    TRANSPORT_DECLINED,
    TRANSPORT_IMPORTED,
    TRANSPORT_REVERTED,
    TRANSPORT_CANCELED;

    /**
     * Returns null for a status that no webhook is sent for.
     */
    public static WebhookEventType getByTransportStatus(TransportStatus transportStatus) {
        // A null status throws NullPointerException, because the switch has no null case.
        return switch (transportStatus) {
            case CREATED -> TRANSPORT_CREATED;
            case WAITING_FOR_APPROVAL -> TRANSPORT_WAITING_FOR_APPROVAL;
            case DECLINED -> TRANSPORT_DECLINED;
            case IMPORTED -> TRANSPORT_IMPORTED;
            case REVERTED -> TRANSPORT_REVERTED;
            case CANCELED -> TRANSPORT_CANCELED;
            // IN_PROGRESS is the only status without a matching event, so it lands here and yields
            // null.
            default -> null;
        };
    }
}
