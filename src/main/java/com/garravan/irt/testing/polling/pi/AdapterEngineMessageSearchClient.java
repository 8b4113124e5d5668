package com.garravan.irt.testing.polling.pi;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.pro.integration.client.PollingHttpClient;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Message search of the AdapterMessageMonitoringVi service used for recording: the ids of the
 * newest messages of the adapter engine that no other message leads to (the messages a sender
 * adapter received), so that their message groups can be loaded by id.
 */
@Component
@RequiredArgsConstructor
public class AdapterEngineMessageSearchClient {

    private static final String SERVICE_PATH = "/AdapterMessageMonitoring/basic?style=document";
    private static final String NAMESPACE = "urn:AdapterMessageMonitoringVi";

    private final PollingHttpClient pollingHttpClient;

    /**
     * Returns an empty list, never null, when no message qualifies. The result can be shorter than
     * maxMessages because of the filtering below.
     */
    public List<String> findRootMessageIds(ConnectionProperties connectionProperties, int maxMessages) {
        // maxMessages is an int, so it can be put into the XML without escaping. Only messages
        // that are not archived are requested.
        String body = "<urn:getMessageList xmlns:urn=\"" + NAMESPACE + "\">"
            + "<urn:filter><urn:archive>false</urn:archive></urn:filter>"
            + "<urn:maxMessages>" + maxMessages + "</urn:maxMessages>"
            + "</urn:getMessageList>";
        Document document = pollingHttpClient.postSoap(connectionProperties, SERVICE_PATH, NAMESPACE + "/getMessageList", body);
        List<String> rootMessageIds = new ArrayList<>();
        // The "*" namespace matches AdapterFrameworkData under any namespace prefix the response
        // uses.
        NodeList dataNodes = document.getElementsByTagNameNS("*", "AdapterFrameworkData");
        for (int i = 0; i < dataNodes.getLength(); i++) {
            Element data = (Element) dataNodes.item(i);
            String messageId = PollingHttpClient.childText(data, "messageID");
            // A message with a referenceID or parentID was produced from another message and is
            // skipped. Example: of 100 returned messages, 40 with a parent leave at most 60 ids.
            if (StringUtils.isNotBlank(messageId)
                && StringUtils.isBlank(PollingHttpClient.childText(data, "referenceID"))
                && StringUtils.isBlank(PollingHttpClient.childText(data, "parentID"))) {
                // Trimmed so that whitespace around the XML text does not break the later lookup
                // by id.
                rootMessageIds.add(messageId.trim());
            }
        }
        return rootMessageIds;
    }
}
