/*
 * Sends one SOAP RetrieveSingleAlerts request per call and turns every AlertPayload element of the
 * reply into a SingleAlertsInformationType. Each payload is read either as JSON text or from its
 * child elements, and both paths go through create, so both fill the same nine fields. Timestamps
 * are parsed as ISO-8601 with an offset, falling back to epoch milliseconds.
 */
package com.garravan.irt.service.supporttool.integration.pi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.service.supporttool.integration.pi.alerting.SingleAlertsInformationType;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.garravan.irt.pro.integration.client.PollingHttpClient.childText;
import static com.garravan.irt.pro.integration.client.PollingHttpClient.escapeXml;

/**
 * Client of the alert retrieve web service of PI/PO: fetches (and so consumes) the alerts queued
 * for an alert consumer. An alert comes as JSON text (AlertPayload) or as XML elements.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AlertRetrieveClient {

    static final String SERVICE_PATH = "/AlertRetrieveAPI_V2_Service/AlertRetrieveAPIV2ImplBean";
    static final String NAMESPACE = "urn:AlertRetrieveAPI_V2";

    private final PollingHttpClient pollingHttpClient;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Caps the alerts requested per call; defaults to 1000 when the property is unset.
     */
    @Value("${irt.pro.alerts.max-alerts-per-call:1000}")
    private int maxAlertsPerCall;

    public List<SingleAlertsInformationType> getAlerts(ConnectionProperties connectionProperties, String consumerId) {
        // Only the consumer id needs escaping; MaxAlerts is an int and the language key is fixed
        // to EN.
        String body = "<urn:RetrieveSingleAlerts xmlns:urn=\"" + NAMESPACE + "\">"
            + "<ConsumerID>" + escapeXml(consumerId) + "</ConsumerID>"
            + "<MaxAlerts>" + maxAlertsPerCall + "</MaxAlerts>"
            + "<LanguageKey>EN</LanguageKey>"
            + "</urn:RetrieveSingleAlerts>";
        Document document = pollingHttpClient.postSoap(connectionProperties, SERVICE_PATH, NAMESPACE + "/RetrieveSingleAlerts", body);
        // The wildcard namespace matches AlertPayload whatever prefix or namespace the reply uses.
        NodeList alertNodes = document.getElementsByTagNameNS("*", "AlertPayload");
        List<SingleAlertsInformationType> alerts = new ArrayList<>();
        for (int i = 0; i < alertNodes.getLength(); i++) {
            Element alertElement = (Element) alertNodes.item(i);
            String text = alertElement.getTextContent().trim();
            // The trimmed text decides the format: text starting with "{" is parsed as JSON, and
            // anything else is read from the element's children.
            alerts.add(text.startsWith("{") ? fromJson(text) : fromXml(alertElement));
        }
        log.debug("#getAlerts: {} alerts for consumer {}", alerts.size(), consumerId);
        return alerts;
    }

    private SingleAlertsInformationType fromJson(String json) {
        try {
            JsonNode node = objectMapper.readTree(json);
            // A missing or JSON-null field becomes null; any other node is turned into text by
            // asText.
            return create(field -> node.hasNonNull(field) ? node.get(field).asText() : null);
        } catch (IOException ex) {
            // Unreadable JSON fails the whole call with the payload included in the message, so no
            // alerts are returned for it.
            throw new ProApiException("Unreadable alert payload: " + json, ex);
        }
    }

    private static SingleAlertsInformationType fromXml(Element alertElement) {
        return create(field -> childText(alertElement, field));
    }

    private static SingleAlertsInformationType create(Function<String, String> field) {
        SingleAlertsInformationType alert = new SingleAlertsInformationType();
        alert.setMsgId(field.apply("MsgId"));
        alert.setScenarioId(field.apply("ScenarioId"));
        alert.setChannelParty(field.apply("ChannelParty"));
        alert.setChannelService(field.apply("ChannelService"));
        alert.setChannel(field.apply("Channel"));
        alert.setErrCat(field.apply("ErrCat"));
        alert.setErrCode(field.apply("ErrCode"));
        alert.setErrText(field.apply("ErrText"));
        alert.setTimestamp(toDate(field.apply("Timestamp")));
        return alert;
    }

    /**
     * Blank input gives null. Otherwise it tries ISO-8601 with an offset, then all-digit text such
     * as "12345", read as epoch milliseconds. Any other text gives null.
     */
    private static Date toDate(String timestamp) {
        if (StringUtils.isBlank(timestamp)) {
            return null;
        }
        try {
            return Date.from(OffsetDateTime.parse(timestamp.trim()).toInstant());
        } catch (DateTimeParseException ex) {
            return StringUtils.isNumeric(timestamp.trim()) ? new Date(Long.parseLong(timestamp.trim())) : null;
        }
    }
}
