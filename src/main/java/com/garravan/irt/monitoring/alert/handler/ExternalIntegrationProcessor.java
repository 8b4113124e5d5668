/*
 * Delivers an alert through the external integrations of its rule. For each enabled integration
 * whose manual flag matches the call, it mails every listed recipient and then posts a JSON
 * summary to the integration's URL. A failure of one integration is logged and collected, and the
 * rest are still tried. All collected failures are then thrown together as one
 * ApplicationException.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.ExternalIntegration;
import com.garravan.irt.email.EmailSender;
import com.garravan.irt.email.domain.MailSendRequest;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.mail.MailProperties;
import com.garravan.irt.service.mail.UrlEmailManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Sends an alert to the external integrations of its rule: a mail to each recipient an
 * integration names, and a JSON POST to its webhook address. Integrations marked for manual sending are used only when
 * a user sends the alert by hand, the others only when the alert is handled automatically.
 */
@Slf4j
@Component
public class ExternalIntegrationProcessor {

    /**
     * The mail sender is made once, in the constructor. The HTTP client and JSON mapper are shared
     * by every call.
     */
    private final MailPropertiesService mailPropertiesService;
    private final EmailSender emailSender;
    private final UrlEmailManager urlEmailManager = new UrlEmailManager();
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final ObjectMapper jsonMapper = new ObjectMapper();

    public ExternalIntegrationProcessor(MailPropertiesService mailPropertiesService, EmailSenderFactory emailSenderFactory) {
        this.mailPropertiesService = mailPropertiesService;
        this.emailSender = emailSenderFactory.createEmailSender();
    }

    /**
     * A missing rule, or a rule with a null or empty integration list, ends the call quietly
     * without an error.
     */
    public void processExternalIntegrationsWithSendNotificationsManuallyFlag(Alert alert, boolean sendNotificationsManually) {
        List<ExternalIntegration> externalIntegrations = alert.getRule() != null ? alert.getRule().getExternalIntegrations() : null;
        if (CollectionUtils.isEmpty(externalIntegrations)) {
            log.debug("Rule of alert {} has no external integrations", alert.getId());
            return;
        }
        List<String> errors = new ArrayList<>();
        for (ExternalIntegration externalIntegration : externalIntegrations) {
            // For example, a call with sendNotificationsManually true skips every integration
            // whose flag is false, and the other way round.
            if (!externalIntegration.isEnabled() || externalIntegration.isSendNotificationsManually() != sendNotificationsManually) {
                continue;
            }
            try {
                // Within one integration, a mail failure means its webhook is not called, and
                // recipients after the failing one get no mail.
                if (CollectionUtils.isNotEmpty(externalIntegration.getEmails())) {
                    sendMails(alert, externalIntegration);
                }
                if (StringUtils.isNotBlank(externalIntegration.getUrl())) {
                    callWebhook(alert, externalIntegration);
                }
            } catch (Exception ex) {
                log.warn("External integration {} failed for alert {}", externalIntegration.getId(), alert.getId(), ex);
                errors.add(String.format("%s: %s", externalIntegration.getId(), ex.getMessage()));
            }
        }
        if (!errors.isEmpty()) {
            // For example, two failures give "i1: <message>, i2: Webhook <url> answered 500:
            // <body>".
            throw new ApplicationException(String.join(", ", errors));
        }
    }

    /**
     * The mail properties are read once per integration, and each recipient receives a separate
     * plain-text mail with the same subject.
     */
    private void sendMails(Alert alert, ExternalIntegration externalIntegration) {
        MailProperties mailProperties = mailPropertiesService.getMailProperties();
        for (String recipient : externalIntegration.getEmails()) {
            MailSendRequest mailSendRequest = new MailSendRequest();
            mailSendRequest.setMailProperties(mailProperties);
            mailSendRequest.setEmailTo(recipient);
            mailSendRequest.setEmailBody(describe(alert));
            mailSendRequest.setTypeOfContent("text/plain;charset=UTF-8");
            // The SMTP URL creator is chosen for each recipient and content type.
            mailSendRequest.setSmtpUrlCreator(urlEmailManager.defineSmtpUrlCreator(recipient, mailSendRequest.getTypeOfContent()));
            Map<String, String> headers = new HashMap<>();
            headers.put("subject", String.format("Alert %s of rule %s", alert.getId(), alert.getRule().getName()));
            mailSendRequest.setHeaders(headers);
            emailSender.sendEmail(mailSendRequest);
        }
    }

    private void callWebhook(Alert alert, ExternalIntegration externalIntegration) throws Exception {
        // The LinkedHashMap keeps the key order in the JSON, and null values are written as null,
        // e.g. {"alertId":"a1","ruleId":"r1","ruleName":"R","correlationId":null}.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("alertId", alert.getId());
        body.put("ruleId", alert.getRuleId());
        body.put("ruleName", alert.getRule().getName());
        body.put("correlationId", alert.getCorrelationId());
        HttpRequest request = HttpRequest.newBuilder(URI.create(externalIntegration.getUrl()))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(jsonMapper.writeValueAsBytes(body)))
            .build();
        // The send blocks until the response arrives. A client built with newHttpClient does not
        // follow redirects, so a 3xx answer also counts as a failure below.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() >= 300) {
            throw new ApplicationException(String.format("Webhook %s answered %d: %s", externalIntegration.getUrl(), response.statusCode(), response.body()));
        }
    }

    private static String describe(Alert alert) {
        // %n inserts the platform's line separator, giving two lines: "Alert a1 was raised by rule
        // R." and "Correlation id: c1".
        return String.format("Alert %s was raised by rule %s.%nCorrelation id: %s", alert.getId(), alert.getRule().getName(), alert.getCorrelationId());
    }
}
