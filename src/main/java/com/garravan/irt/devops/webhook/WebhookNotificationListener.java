/*
 * Posts a JSON body to each webhook URL that a landscape lists for an event type, after the
 * publishing transaction commits, or right away when no transaction is active, as
 * fallbackExecution allows. Ticket events are sent with the ids they carry; transport events
 * reload the transport to add its technical id, status and landscape. notifyWebhooks resolves the
 * landscape, picks the URLs for the event type, adds the landscape name and sends one POST per
 * URL. Each failure is logged per URL and does not reach the event publisher.
 */
package com.garravan.irt.devops.webhook;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.WebhookEventType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.webhook.event.WebhookTicketEvent;
import com.garravan.irt.devops.webhook.event.WebhookTransportEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Tells the webhooks that a landscape configured for an event type about ticket and transport
 * events, once the change is committed. A failing webhook is logged and does not affect the
 * change.
 */
@Slf4j
@Service
public class WebhookNotificationListener {

    private final LandscapeDao landscapeDao;
    private final TransportDao transportDao;
    private final ObjectMapper jsonObjectMapper;
    /**
     * One client shared by all sends with a 10-second connect timeout; each request also gets its
     * own 30-second timeout.
     */
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public WebhookNotificationListener(LandscapeDao landscapeDao, TransportDao transportDao, @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper) {
        this.landscapeDao = landscapeDao;
        this.transportDao = transportDao;
        this.jsonObjectMapper = jsonObjectMapper;
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onTicketEvent(WebhookTicketEvent event) {
        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
        // put.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("event", event.getWebhookEventType());
        body.put("ticketId", event.getTicketId());
        body.put("landscapeId", event.getLandscapeId());
        body.put("triggeredBy", event.getTriggeredBy());
        notifyWebhooks(event.getWebhookEventType(), event.getLandscapeId(), event.getOrganizationId(), body);
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onTransportEvent(WebhookTransportEvent event) {
        // The body comes from the transport as reloaded here; when it is not found, only a warning
        // is logged and no webhook is called.
        Transport transport = transportDao.getByIdAndOrganizationId(event.getTransportId(), event.getOrganizationId());
        if (transport == null) {
            log.warn("Transport {} of webhook event {} is not found", event.getTransportId(), event.getWebhookEventType());
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("event", event.getWebhookEventType());
        body.put("transportId", transport.getId());
        body.put("technicalTransportId", transport.getTechnicalTransportId());
        body.put("status", transport.getStatus());
        body.put("landscapeId", transport.getLandscapeId());
        body.put("triggeredBy", event.getTriggeredBy());
        notifyWebhooks(event.getWebhookEventType(), transport.getLandscapeId(), event.getOrganizationId(), body);
    }

    private void notifyWebhooks(WebhookEventType eventType, String landscapeId, String organizationId, Map<String, Object> body) {
        // Without a landscape there is no webhook configuration to look up, e.g. a ticket event
        // with a null landscape id.
        if (landscapeId == null) {
            return;
        }
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, false);
        // A missing landscape or a landscape without webhook integrations ends the call without a
        // request.
        if (landscape == null || landscape.getDeserializedAdditionalData().getWebhookIntegrations() == null) {
            return;
        }
        // A null or empty URL list for this event type sends nothing.
        List<String> webhookUrls = landscape.getDeserializedAdditionalData().getWebhookIntegrations().get(eventType);
        if (CollectionUtils.isEmpty(webhookUrls)) {
            return;
        }
        // Put once on the shared body before the loop, so every URL receives the same payload.
        body.put("landscapeName", landscape.getName());
        for (String webhookUrl : webhookUrls) {
            try {
                // The body is serialized anew for each URL; an invalid URL makes URI.create throw,
                // which the generic catch below logs.
                HttpRequest request = HttpRequest.newBuilder(URI.create(webhookUrl))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(jsonObjectMapper.writeValueAsBytes(body)))
                    .build();
                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any status of 300 or above, e.g. 302 or 500, is only logged with the response
                // body and the loop moves on.
                if (response.statusCode() >= 300) {
                    log.warn("Webhook {} answered {} to {}: {}", webhookUrl, response.statusCode(), eventType, response.body());
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by catching InterruptedException, then
                // continues with the next URL.
                Thread.currentThread().interrupt();
                log.warn("Webhook {} for {} was interrupted", webhookUrl, eventType);
            } catch (Exception ex) {
                // Any other failure, such as an I/O error or a JSON error, is logged with its
                // message only.
                log.warn("Webhook {} for {} failed: {}", webhookUrl, eventType, ex.getMessage());
            }
        }
    }
}
