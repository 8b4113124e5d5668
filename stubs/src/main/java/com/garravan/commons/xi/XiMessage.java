// Stands in for XiMessage of the maker's com.garravan.commons library (an SAP XI 3.0 SOAP-with-attachments message, parsed with jakarta.mail).
package com.garravan.commons.xi;

import jakarta.mail.BodyPart;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.Getter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Getter
public class XiMessage {

    private static final String XI_NAMESPACE = "http://sap.com/xi/XI/Message/30";

    private static final String XLINK_NAMESPACE = "http://www.w3.org/1999/xlink";

    private final List<XiMessageData> xiMessageDataList;

    private XiMessage(List<XiMessageData> xiMessageDataList) {
        this.xiMessageDataList = xiMessageDataList;
    }

    /**
     * Parses a MIME multipart/related entity (with its MIME headers). Each part holding a SOAP
     * envelope with an XI header starts a message; its payloads are the parts named in its manifest,
     * or the parts that follow it when it has no manifest.
     */
    public static XiMessage parse(byte[] content) throws IOException {
        try {
            MimeMessage mimeMessage = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(content));
            MimeMultipart multipart;
            try (InputStream body = mimeMessage.getRawInputStream()) {
                multipart = new MimeMultipart(new ByteArrayDataSource(body, mimeMessage.getContentType()));
            }

            Map<String, byte[]> contentIdToPayload = new HashMap<>();
            List<Document> envelopes = new ArrayList<>();
            List<List<byte[]>> followingParts = new ArrayList<>();
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                byte[] bytes;
                try (InputStream partStream = part.getInputStream()) {
                    bytes = partStream.readAllBytes();
                }
                Document header = parseXiHeader(bytes);
                if (header != null) {
                    envelopes.add(header);
                    followingParts.add(new ArrayList<>());
                    continue;
                }
                String contentId = part instanceof MimeBodyPart mimePart ? mimePart.getContentID() : null;
                if (contentId != null) {
                    contentIdToPayload.put(stripAngleBrackets(contentId), bytes);
                }
                if (!followingParts.isEmpty()) {
                    followingParts.get(followingParts.size() - 1).add(bytes);
                }
            }
            if (envelopes.isEmpty()) {
                throw new IOException("The content holds no XI 3.0 message header");
            }

            List<XiMessageData> messages = new ArrayList<>();
            for (int i = 0; i < envelopes.size(); i++) {
                messages.add(toXiMessageData(envelopes.get(i), contentIdToPayload, followingParts.get(i)));
            }
            return new XiMessage(messages);
        } catch (MessagingException ex) {
            throw new IOException("Cannot parse the XI message: " + ex.getMessage(), ex);
        }
    }

    public XiMessageData getFirstXiMessageData() {
        return xiMessageDataList.get(0);
    }

    private static XiMessageData toXiMessageData(Document header, Map<String, byte[]> contentIdToPayload, List<byte[]> followingParts) {
        XiMessageData data = new XiMessageData();
        Element main = firstElement(header.getDocumentElement(), "Main");
        data.setMessageId(text(main, "MessageId"));
        data.setQualityOfService(text(header.getDocumentElement(), "QualityOfService"));
        Element sender = firstElement(main, "Sender");
        data.setSenderParty(text(sender, "Party"));
        data.setSenderComponent(text(sender, "Service"));
        Element receiver = firstElement(main, "Receiver");
        data.setReceiverParty(text(receiver, "Party"));
        data.setReceiverComponent(text(receiver, "Service"));
        Element xiInterface = firstElement(main, "Interface");
        if (xiInterface != null) {
            data.setInterfaceName(xiInterface.getTextContent().trim());
            data.setInterfaceNamespace(xiInterface.getAttribute("namespace"));
        }

        NodeList records = header.getElementsByTagNameNS(XI_NAMESPACE, "Record");
        for (int i = 0; i < records.getLength(); i++) {
            Element xiRecord = (Element) records.item(i);
            data.getDynamicProperties().add(new XiMessageData.DynamicProperty(
                xiRecord.getAttribute("namespace"),
                xiRecord.getAttribute("name"),
                xiRecord.getTextContent()
            ));
        }

        NodeList payloads = header.getElementsByTagNameNS(XI_NAMESPACE, "Payload");
        for (int i = 0; i < payloads.getLength() && data.getBody() == null; i++) {
            String href = ((Element) payloads.item(i)).getAttributeNS(XLINK_NAMESPACE, "href");
            if (href.startsWith("cid:")) {
                data.setBody(contentIdToPayload.get(href.substring(4)));
            }
        }
        if (data.getBody() == null && !followingParts.isEmpty()) {
            data.setBody(followingParts.get(0));
        }
        return data;
    }

    private static Document parseXiHeader(byte[] bytes) {
        String start = new String(bytes, 0, Math.min(bytes.length, 512), StandardCharsets.UTF_8);
        if (!start.contains("Envelope")) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
            return document.getElementsByTagNameNS(XI_NAMESPACE, "Main").getLength() > 0 ? document : null;
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            return null;
        }
    }

    private static Element firstElement(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList nodes = parent.getElementsByTagNameNS(XI_NAMESPACE, localName);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    private static String text(Element parent, String localName) {
        Element element = firstElement(parent, localName);
        return element == null ? null : element.getTextContent().trim();
    }

    private static String stripAngleBrackets(String contentId) {
        String id = contentId.trim();
        return id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
    }
}
