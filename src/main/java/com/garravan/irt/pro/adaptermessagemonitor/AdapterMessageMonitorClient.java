/*
 * Talks to the adapter engine's message monitoring SOAP service without generated stubs. Each
 * public method builds its request body as a string, escaping every value with escapeXml, and
 * sends it through call() with the operation name as SOAP action suffix. It then walks the
 * answer's DOM by local name and fills the JAXB data classes by hand, so callers get the same
 * shapes a generated client would return. A missing or nil simple field becomes a nil JAXBElement,
 * while a missing nested structure becomes null. The only state is the injected HTTP client.
 */
package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLogEntriesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.ArrayOfAuditLogEntryData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.AuditLogEntryData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.BooleanAttribute;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageInterface;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Function;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import jakarta.xml.bind.JAXBElement;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.garravan.irt.pro.integration.client.PollingHttpClient.childText;
import static com.garravan.irt.pro.integration.client.PollingHttpClient.escapeXml;

/**
 * Client of the AdapterMessageMonitoringVi web service of the PI/PO adapter engine: message
 * search, audit log and message content.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AdapterMessageMonitorClient {

    /**
     * Service path given to postSoap on every call.
     */
    static final String SERVICE_PATH = "/AdapterMessageMonitoring/basic?style=document";
    /**
     * Used three ways: as the urn prefix binding in each request body, as the start of each SOAP
     * action, and as the namespace of every JAXBElement built from an answer.
     */
    static final String NAMESPACE = "urn:AdapterMessageMonitoringVi";

    private final PollingHttpClient pollingHttpClient;

    public MessageSearchReturnValue getMessagesByIDs(
        ConnectionProperties connectionProperties,
        List<String> messageIds,
        List<String> referenceIds,
        List<String> correlationIds
    ) {
        // Null or empty id lists are left out entirely. For example, message ids a and b alone
        // give an element containing messageIds with two String children, followed by archive
        // false.
        String body = "<urn:getMessagesByIDs xmlns:urn=\"" + NAMESPACE + "\">"
            + stringArray("messageIds", messageIds)
            + stringArray("referenceIds", referenceIds)
            + stringArray("correlationIds", correlationIds)
            + "<urn:archive>false</urn:archive>"
            + "</urn:getMessagesByIDs>";
        // The answer is mapped into a MessageSearchReturnValue whose list element is always set,
        // even when no message matched.
        return toMessageSearchReturnValue(call(connectionProperties, "getMessagesByIDs", body));
    }

    public MessageSearchReturnValue getMessagesWithSuccessors(ConnectionProperties connectionProperties, List<String> messageIds) {
        String body = "<urn:getMessagesWithSuccessors xmlns:urn=\"" + NAMESPACE + "\">"
            + stringArray("messageIds", messageIds)
            + "<urn:archive>false</urn:archive>"
            + "</urn:getMessagesWithSuccessors>";
        // Takes only message ids, and like the other calls it never asks for archived messages.
        return toMessageSearchReturnValue(call(connectionProperties, "getMessagesWithSuccessors", body));
    }

    public List<AdapterFrameworkData> getAdapterFrameworkDataList(ConnectionProperties connectionProperties, List<String> messageIds) {
        MessageSearchReturnValue result = getMessagesByIDs(connectionProperties, messageIds, null, null);
        // The chain cannot meet a null list element, because the mapping below always sets one.
        return result.getList().getValue().getAdapterFrameworkData();
    }

    public GetLogEntriesResponse getLogEntries(ConnectionProperties connectionProperties, String messageKey) {
        String body = "<urn:getLogEntries xmlns:urn=\"" + NAMESPACE + "\">"
            + "<urn:messageKey>" + escapeXml(messageKey) + "</urn:messageKey>"
            + "<urn:archive>false</urn:archive>"
            + "</urn:getLogEntries>";
        // The message key is escaped before it is embedded, so characters such as less-than or
        // ampersand cannot break the body.
        Document document = call(connectionProperties, "getLogEntries", body);
        ArrayOfAuditLogEntryData entries = new ArrayOfAuditLogEntryData();
        // The "*" namespace matches AuditLogEntryData elements in any namespace and at any depth,
        // in document order.
        NodeList entryNodes = document.getElementsByTagNameNS("*", "AuditLogEntryData");
        for (int i = 0; i < entryNodes.getLength(); i++) {
            AuditLogEntryData entry = new AuditLogEntryData();
            // Only the localized text of each entry is read. All other audit log fields stay
            // unset.
            entry.setLocalizedText(element("localizedText", String.class, childText((Element) entryNodes.item(i), "localizedText")));
            entries.getAuditLogEntryData().add(entry);
        }
        GetLogEntriesResponse response = new GetLogEntriesResponse();
        response.setResponse(entries);
        return response;
    }

    /**
     * The stored message as the service sends it: Base64 text, returned as its bytes; null when
     * the system has no content for the key.
     */
    public byte[] getMessageBytes(ConnectionProperties connectionProperties, String messageKey) {
        String body = "<urn:getMessageBytesJavaLangStringBoolean xmlns:urn=\"" + NAMESPACE + "\">"
            + "<urn:messageKey>" + escapeXml(messageKey) + "</urn:messageKey>"
            + "<urn:archive>false</urn:archive>"
            + "</urn:getMessageBytesJavaLangStringBoolean>";
        Document document = call(connectionProperties, "getMessageBytesJavaLangStringBoolean", body);
        // The answer's text is read from the Response child of the document element.
        String content = childText(document.getDocumentElement(), "Response");
        // Blank content becomes null. Otherwise the trimmed text is encoded as US-ASCII, which
        // holds every Base64 character, and is returned undecoded.
        return StringUtils.isBlank(content) ? null : content.trim().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The adapter engine reports message times in its own zone; the offset of the newest message's
     * start time gives the zone as "GMT+hh:mm".
     */
    public String fetchTimezone(Agent agent) {
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // At most one message is requested, since a single start time is enough to read the
        // offset.
        String body = "<urn:getMessageList xmlns:urn=\"" + NAMESPACE + "\">"
            + "<urn:filter><urn:archive>false</urn:archive></urn:filter>"
            + "<urn:maxMessages>1</urn:maxMessages>"
            + "</urn:getMessageList>";
        List<AdapterFrameworkData> messages = toMessageSearchReturnValue(call(connectionProperties, "getMessageList", body))
            .getList().getValue().getAdapterFrameworkData();
        // Takes the first returned message whose start time is present and not nil. If there is
        // none, the call ends in a ProApiException.
        XMLGregorianCalendar startTime = messages.stream()
            .map(AdapterFrameworkData::getStartTime)
            .filter(startTimeElement -> startTimeElement != null && startTimeElement.getValue() != null)
            .map(JAXBElement::getValue)
            .findFirst()
            .orElseThrow(() -> new ProApiException("The adapter engine returned no message to read its time zone from"));
        // A start time without an offset cannot give a zone, so it fails instead of guessing.
        if (startTime.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
            throw new ProApiException("The adapter engine reports times without time zone");
        }
        int offsetMinutes = startTime.getTimezone();
        // getTimezone gives the offset in minutes. For example, -330 gives sign "-", 330 / 60 = 5
        // and 330 % 60 = 30, so "GMT-05:30". An offset of 120 gives "GMT+02:00" and 0 gives
        // "GMT+00:00".
        return String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60);
    }

    private Document call(ConnectionProperties connectionProperties, String operation, String body) {
        log.debug("#call: {} on {}", operation, connectionProperties.getUrl());
        // The SOAP action is the namespace, a slash and the operation, for example
        // "urn:AdapterMessageMonitoringVi/getLogEntries".
        return pollingHttpClient.postSoap(connectionProperties, SERVICE_PATH, NAMESPACE + "/" + operation, body);
    }

    private static String stringArray(String name, List<String> values) {
        // Returning an empty string leaves the whole wrapper element out of the request instead of
        // sending it empty.
        if (CollectionUtils.isEmpty(values)) {
            return "";
        }
        StringBuilder xml = new StringBuilder("<urn:").append(name).append(">");
        for (String value : values) {
            // Each value becomes its own escaped String child of the named wrapper.
            xml.append("<urn:String>").append(escapeXml(value)).append("</urn:String>");
        }
        return xml.append("</urn:").append(name).append(">").toString();
    }

    private static MessageSearchReturnValue toMessageSearchReturnValue(Document document) {
        ArrayOfAdapterFrameworkData list = new ArrayOfAdapterFrameworkData();
        // Collects AdapterFrameworkData elements at any depth and in any namespace, keeping them
        // in document order.
        NodeList dataNodes = document.getElementsByTagNameNS("*", "AdapterFrameworkData");
        for (int i = 0; i < dataNodes.getLength(); i++) {
            list.getAdapterFrameworkData().add(toAdapterFrameworkData((Element) dataNodes.item(i)));
        }
        MessageSearchReturnValue result = new MessageSearchReturnValue();
        // Wrapped as a non-nil element even when it holds no entries.
        result.setList(element("list", ArrayOfAdapterFrameworkData.class, list));
        return result;
    }

    private static AdapterFrameworkData toAdapterFrameworkData(Element data) {
        AdapterFrameworkData afd = new AdapterFrameworkData();
        // Each simple field is read only from a direct child. A child that is missing or nil gives
        // a nil JAXBElement, not null.
        afd.setMessageID(text(data, "messageID"));
        afd.setMessageKey(text(data, "messageKey"));
        afd.setReferenceID(text(data, "referenceID"));
        afd.setParentID(text(data, "parentID"));
        afd.setDirection(text(data, "direction"));
        afd.setQualityOfService(text(data, "qualityOfService"));
        afd.setStatus(text(data, "status"));
        afd.setScenarioIdentifier(text(data, "scenarioIdentifier"));
        afd.setSenderName(text(data, "senderName"));
        afd.setReceiverName(text(data, "receiverName"));
        // An unreadable time aborts the whole mapping with a ProApiException, while a missing one
        // just gives a nil element.
        afd.setStartTime(element("startTime", XMLGregorianCalendar.class, toCalendar(directChildText(data, "startTime"))));
        afd.setEndTime(element("endTime", XMLGregorianCalendar.class, toCalendar(directChildText(data, "endTime"))));
        // StringUtils.trim passes null through, and NumberUtils.toLong returns 0 for null or
        // non-numeric text. For example, " 3 " gives 3 and "x" gives 0.
        afd.setTimesFailed(NumberUtils.toLong(StringUtils.trim(directChildText(data, "timesFailed"))));
        // Only the party name is read. The nested() call returns null when senderParty is absent.
        afd.setSenderParty(nested(data, "senderParty", MessageParty.class, party -> {
            MessageParty messageParty = new MessageParty();
            messageParty.setName(text(party, "name"));
            return messageParty;
        }));
        afd.setReceiverParty(nested(data, "receiverParty", MessageParty.class, party -> {
            MessageParty messageParty = new MessageParty();
            messageParty.setName(text(party, "name"));
            return messageParty;
        }));
        // Reads the interface name and namespace from the direct children of the interface
        // element.
        afd.setInterface(nested(data, "interface", MessageInterface.class, messageInterfaceElement -> {
            MessageInterface messageInterface = new MessageInterface();
            messageInterface.setName(text(messageInterfaceElement, "name"));
            messageInterface.setNamespace(text(messageInterfaceElement, "namespace"));
            return messageInterface;
        }));
        // Both flags go through the same converter and are null when their element is absent.
        afd.setRestartable(nested(data, "restartable", BooleanAttribute.class, AdapterMessageMonitorClient::toBooleanAttribute));
        afd.setCancelable(nested(data, "cancelable", BooleanAttribute.class, AdapterMessageMonitorClient::toBooleanAttribute));
        return afd;
    }

    private static BooleanAttribute toBooleanAttribute(Element attribute) {
        BooleanAttribute booleanAttribute = new BooleanAttribute();
        String value = directChildText(attribute, "value");
        // Boolean.valueOf matches "true" ignoring case, so " TRUE " gives true and any other text
        // gives false. A missing or nil value gives a nil element.
        booleanAttribute.setValue(element("value", Boolean.class, value != null ? Boolean.valueOf(value.trim()) : null));
        return booleanAttribute;
    }

    private static JAXBElement<String> text(Element parent, String localName) {
        return element(localName, String.class, directChildText(parent, localName));
    }

    private static <T> JAXBElement<T> nested(Element parent, String localName, Class<T> type, Function<Element, T> mapper) {
        Element child = directChild(parent, localName);
        // Unlike text(), an absent child gives null rather than a nil element. A present child is
        // always mapped.
        return child == null ? null : element(localName, type, mapper.apply(child));
    }

    /**
     * A nil or missing element gives a nil JAXB element, as the generated service classes do.
     */
    private static <T> JAXBElement<T> element(String localName, Class<T> type, T value) {
        // The QName always uses the service namespace, whatever namespace the answer used.
        JAXBElement<T> element = new JAXBElement<>(new QName(NAMESPACE, localName), type, value);
        // The nil flag follows the value, so any null value becomes a nil element.
        element.setNil(value == null);
        return element;
    }

    private static Element directChild(Element parent, String localName) {
        // Only immediate children are searched, and text and comment nodes are skipped. The first
        // element with a matching local name wins, whatever its namespace.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    private static String directChildText(Element parent, String localName) {
        Element child = directChild(parent, localName);
        // getAttributeNS returns an empty string when the attribute is absent, so only an explicit
        // nil="true" in the XML Schema instance namespace counts as nil.
        if (child == null || "true".equals(child.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) {
            return null;
        }
        // getTextContent joins the text of all descendants and does not trim it. Callers that need
        // a trimmed value trim it themselves.
        return child.getTextContent();
    }

    private static XMLGregorianCalendar toCalendar(String value) {
        // A blank or missing time gives null, so no parse is attempted.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // The trimmed text must be in XML Schema lexical form. Any offset it carries becomes
            // the value that getTimezone reports in minutes.
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
        } catch (DatatypeConfigurationException | IllegalArgumentException ex) {
            // Both a factory failure and a malformed value are turned into a ProApiException that
            // includes the offending text.
            throw new ProApiException("Unreadable time in adapter engine answer: " + value, ex);
        }
    }
}
