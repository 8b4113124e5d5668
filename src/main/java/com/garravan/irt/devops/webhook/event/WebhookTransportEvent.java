package com.garravan.irt.devops.webhook.event;

import com.garravan.irt.common.model.enumeration.WebhookEventType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A transport was created or changed its status; the webhooks of its landscape are told about it.
 */
@Getter
@ToString
@AllArgsConstructor
public class WebhookTransportEvent {

    /**
     * Constructor arguments follow this field order; no landscape id is carried, unlike the ticket
     * event.
     */
    private final WebhookEventType webhookEventType;
    private final String organizationId;
    private final String triggeredBy;
    private final String transportId;
}
