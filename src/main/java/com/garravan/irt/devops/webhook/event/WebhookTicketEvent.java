package com.garravan.irt.devops.webhook.event;

import com.garravan.irt.common.model.enumeration.WebhookEventType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A ticket changed in a way the webhooks of its landscape are told about.
 */
@Getter
@ToString
@AllArgsConstructor
public class WebhookTicketEvent {

    /**
     * Immutable; the generated constructor takes the fields in this declaration order.
     */
    private final WebhookEventType webhookEventType;
    private final String organizationId;
    private final String triggeredBy;
    private final String landscapeId;
    private final String ticketId;
}
