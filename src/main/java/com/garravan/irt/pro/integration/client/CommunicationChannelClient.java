package com.garravan.irt.pro.integration.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.pro.exception.ProApiException;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static com.garravan.irt.pro.integration.client.PollingHttpClient.escapeXml;

/**
 * Reads and changes communication channels in the PI Integration Directory through its
 * CommunicationChannelService; a change is made in a change list of the ChangeListService and is
 * active once the change list is activated.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class CommunicationChannelClient {

    static final String CHANNEL_SERVICE_PATH = "/CommunicationChannelService/HTTPBasicAuth";
    static final String CHANGE_LIST_SERVICE_PATH = "/ChangeListService/HTTPBasicAuth";
    private static final String NAMESPACE = "http://sap.com/xi/BASIS";

    private final PollingHttpClient pollingHttpClient;

    public Element readChannel(ConnectionProperties connectionProperties, CommunicationChannelID channelId) {
        String body = "<ns:CommunicationChannelReadRequest xmlns:ns=\"" + NAMESPACE + "\"><CommunicationChannelID>"
            + "<PartyID>" + escapeXml(channelId.getPartyID()) + "</PartyID>"
            + "<ComponentID>" + escapeXml(channelId.getComponentID()) + "</ComponentID>"
            + "<ChannelID>" + escapeXml(channelId.getChannelID()) + "</ChannelID>"
            + "</CommunicationChannelID></ns:CommunicationChannelReadRequest>";
        NodeList channels = pollingHttpClient.postSoap(connectionProperties, CHANNEL_SERVICE_PATH, NAMESPACE + "/CommunicationChannelService/read", body)
            .getElementsByTagNameNS("*", "CommunicationChannel");
        if (channels.getLength() == 0) {
            throw new ProApiException(String.format("The Integration Directory has no channel %s", channelId));
        }
        return (Element) channels.item(0);
    }

    /**
     * Replaces the channel by the given one in a new change list and activates it.
     */
    public void changeAndActivate(ConnectionProperties connectionProperties, Element channel, String description) {
        String changeListId = PollingHttpClient.childText(pollingHttpClient.postSoap(connectionProperties, CHANGE_LIST_SERVICE_PATH, NAMESPACE + "/ChangeListService/create",
            "<ns:ChangeListCreateRequest xmlns:ns=\"" + NAMESPACE + "\"><Description>" + escapeXml(description) + "</Description></ns:ChangeListCreateRequest>"
        ).getDocumentElement(), "ChangeListID");
        if (changeListId == null) {
            throw new ProApiException("The Integration Directory created no change list");
        }
        String changeListElement = "<ChangeListID>" + escapeXml(changeListId) + "</ChangeListID>";
        pollingHttpClient.postSoap(connectionProperties, CHANNEL_SERVICE_PATH, NAMESPACE + "/CommunicationChannelService/change",
            "<ns:CommunicationChannelChangeRequest xmlns:ns=\"" + NAMESPACE + "\">" + changeListElement + toXml(channel) + "</ns:CommunicationChannelChangeRequest>");
        pollingHttpClient.postSoap(connectionProperties, CHANGE_LIST_SERVICE_PATH, NAMESPACE + "/ChangeListService/activate",
            "<ns:ChangeListActivateRequest xmlns:ns=\"" + NAMESPACE + "\">" + changeListElement + "</ns:ChangeListActivateRequest>");
        log.debug("Change list {} ({}) is activated", changeListId, description);
    }

    private static String toXml(Element element) {
        try {
            StringWriter writer = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(element), new StreamResult(writer));
            return writer.toString();
        } catch (Exception ex) {
            throw new ProApiException("Can't write channel XML: " + ex.getMessage(), ex);
        }
    }
}
