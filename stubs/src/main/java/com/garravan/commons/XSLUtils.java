// Stands in for XSLUtils of the maker's com.garravan.commons library (value replacement in XML, written out by the JDK's XSLT identity transformer).
package com.garravan.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XSLUtils {

    private XSLUtils() {
    }

    /**
     * Replaces every occurrence of each key by its value in all text, CDATA and attribute values of
     * the XML payload; element names and markup stay as they are.
     */
    public static byte[] updatePayloadWithMultipleValues(byte[] payload, Map<String, String> oldValueToNewValue) throws Exception {
        if (oldValueToNewValue == null || oldValueToNewValue.isEmpty()) {
            return payload;
        }
        Document document = XMLUtils.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
        replaceValues(document.getDocumentElement(), oldValueToNewValue);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8";
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, hasDeclaration(payload) ? "no" : "yes");
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(document), new StreamResult(result));
        return result.toByteArray();
    }

    private static boolean hasDeclaration(byte[] payload) {
        String start = new String(payload, 0, Math.min(payload.length, 100), StandardCharsets.UTF_8).stripLeading();
        return start.startsWith("<?xml") || start.startsWith("\uFEFF<?xml");
    }

    private static void replaceValues(Node node, Map<String, String> oldValueToNewValue) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                attribute.setNodeValue(replace(attribute.getNodeValue(), oldValueToNewValue));
            }
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            switch (child.getNodeType()) {
                case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> child.setNodeValue(replace(child.getNodeValue(), oldValueToNewValue));
                case Node.ELEMENT_NODE -> replaceValues(child, oldValueToNewValue);
                default -> {
                }
            }
        }
    }

    private static String replace(String value, Map<String, String> oldValueToNewValue) {
        String result = value;
        for (Map.Entry<String, String> entry : oldValueToNewValue.entrySet()) {
            if (entry.getKey() != null && !entry.getKey().isEmpty() && entry.getValue() != null) {
                result = result.replace(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
