package com.garravan.irt.common.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public final class XsltUtils {

    private XsltUtils() {
    }

    /**
     * Each parameter is passed to the stylesheet as a global xsl:param of the same name. External
     * documents and stylesheets cannot be loaded.
     */
    public static byte[] applyXsltToXml(InputStream xslt, ByteArrayInputStream xml, Map<String, Object> parameters) throws TransformerException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // Secure processing makes the factory apply the JAXP limits, e.g. no extension functions.
        transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // An empty string allows no protocol. These attributes must be set before newTransformer,
        // which compiles the stylesheet under them.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = transformerFactory.newTransformer(new StreamSource(xslt));
        if (parameters != null) {
            // The transformer refuses null values; a missing one keeps the stylesheet's default.
            parameters.forEach((name, value) -> {
                if (value != null) {
                    transformer.setParameter(name, value);
                }
            });
        }
        // The whole result is held in memory. Neither input stream is closed here; the caller owns
        // them.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        transformer.transform(new StreamSource(xml), new StreamResult(outputStream));
        return outputStream.toByteArray();
    }
}
