/*
 * Wraps JDOM2 for three steps: parsing a payload into a Document with DTDs refused, picking the
 * first element that matches an XPath, and writing an element back to bytes.
 */
package com.garravan.irt.common.util.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Optional;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaders;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathFactory;

public final class XmlJdom2Utils {

    private XmlJdom2Utils() {
    }

    /**
     * Parses without DTD processing, so a payload cannot pull in external entities.
     */
    public static Document getDocument(byte[] payload) throws IOException, JDOMException {
        SAXBuilder saxBuilder = new SAXBuilder(XMLReaders.NONVALIDATING);
        // Entity references are kept as references instead of being replaced by their content.
        saxBuilder.setExpandEntities(false);
        // Any DOCTYPE makes build fail with a JDOMException, so documents that declare one cannot
        // be read at all.
        saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return saxBuilder.build(new ByteArrayInputStream(payload));
    }

    public static Optional<Element> getSingleElementByXPath(Document document, String xPath) {
        // evaluateFirst returns null when nothing matches, which becomes an empty Optional.
        // Filters.element() drops matches that are not elements. The XPath is compiled again on
        // every call.
        return Optional.ofNullable(XPathFactory.instance().compile(xPath, Filters.element()).evaluateFirst(document));
    }

    public static byte[] xmlElementToByteArray(Element element) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Raw format adds no indentation or line breaks, so the output keeps the element's
        // whitespace as parsed.
        new XMLOutputter(Format.getRawFormat()).output(element, outputStream);
        return outputStream.toByteArray();
    }
}
