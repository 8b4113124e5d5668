package com.garravan.irt.devops.pitocpimigration.conversion.xslt;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;

import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A channel mapping template: an XSLT that turns the XML of a PI channel into the properties of
 * the Cloud Integration adapter (property elements with key and value).
 */
@Getter
@ToString(exclude = "xsltPayload")
@AllArgsConstructor(staticName = "of")
public class XsltData implements Serializable {

    private final String migrationTemplateId;

    private final String name;

    private final String xsltPayload;

    /**
     * The parameters are passed as xsl:param values, e.g. the iFlow name and the profile.
     */
    public String apply(String sourceXml, Map<String, String> parameters) {
        try {
            // A new factory and transformer per call; Transformer is not thread-safe, so none is
            // shared.
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Secure processing makes the JAXP processor restrict extension functions and apply
            // its processing limits.
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            Transformer transformer = transformerFactory.newTransformer(new StreamSource(new StringReader(xsltPayload)));
            parameters.forEach(transformer::setParameter);
            StringWriter output = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(sourceXml)), new StreamResult(output));
            return output.toString();
        } catch (Exception ex) {
            throw new ConversionException(String.format("Channel mapping template '%s' failed: %s", name, ex.getMessage()), ex);
        }
    }
}
