/*
 * Turns a function library payload into FunctionData objects. The XML is parsed once into a DOM,
 * and every Function element anywhere in the document is visited in document order. Each one with
 * a non-empty name and an Implementation child is handed to the injected FunctionBuilder, and the
 * others are skipped with a warning when a log is present. Any failure to parse the payload as a
 * whole surfaces as ConversionException.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the user-defined functions of a PI function library: Function elements with an id and a
 * name attribute, Argument elements (name attribute) and an Implementation element with the Java
 * body. Element names are matched without namespaces.
 */
public class UserDefinedFunctionParser {

    private final FunctionBuilder functionBuilder;
    private final MigrationLogData migrationLogData;

    public UserDefinedFunctionParser(FunctionBuilder functionBuilder, MigrationLogData migrationLogData) {
        this.functionBuilder = functionBuilder;
        this.migrationLogData = migrationLogData;
    }

    public List<FunctionData> parseFunctionLibraryAndReturnFunctionDataList(byte[] functionLibraryPayload) {
        NodeList functions;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS and getLocalName; without
            // it getLocalName returns null on every element, so childText would never find an
            // Implementation child.
            factory.setNamespaceAware(true);
            // A payload containing a DOCTYPE declaration fails to parse and ends in the
            // ConversionException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            functions = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(functionLibraryPayload))
                .getElementsByTagNameNS("*", "Function");
        } catch (Exception ex) {
            // Malformed XML, a null or empty payload and an unsupported parser feature all land
            // here, with the original exception kept as the cause.
            throw new ConversionException("Can't parse function library: " + ex.getMessage(), ex);
        }
        List<FunctionData> functionDataList = new ArrayList<>();
        for (int i = 0; i < functions.getLength(); i++) {
            Element function = (Element) functions.item(i);
            String name = function.getAttribute("name");
            // Null only when the function has no direct Implementation child; an empty element
            // yields an empty string and is still built.
            String implementation = childText(function, "Implementation");
            // A function without body cannot be converted; the others of the library still are.
            if (StringUtils.isEmpty(name) || implementation == null) {
                // Without a log the function is dropped silently.
                if (migrationLogData != null) {
                    MigrationLogger.addMessage(
                        migrationLogData, MigrationLogType.WARNING, MigrationLogStage.FUNCTION_LIBRARIES_HANDLING,
                        "Function without name or implementation is skipped", StringUtils.defaultString(name)
                    );
                }
                continue;
            }
            List<String> arguments = new ArrayList<>();
            // Searches all descendants, so Argument elements at any depth count, in document
            // order; one without a name attribute adds an empty string.
            NodeList argumentNodes = function.getElementsByTagNameNS("*", "Argument");
            for (int j = 0; j < argumentNodes.getLength(); j++) {
                arguments.add(((Element) argumentNodes.item(j)).getAttribute("name"));
            }
            // The id attribute falls back to the name when it is absent or empty, e.g. a Function
            // with name f and no id gets id f.
            functionDataList.add(functionBuilder.build(
                StringUtils.defaultIfEmpty(function.getAttribute("id"), name), name, arguments, implementation
            ));
        }
        return functionDataList;
    }

    /**
     * Only direct children are checked and the first match wins; getTextContent joins the text of
     * all of that element's descendants.
     */
    private static String childText(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && localName.equals(child.getLocalName())) {
                return child.getTextContent();
            }
        }
        return null;
    }
}
