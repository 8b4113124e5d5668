// Stands in for DocumentHelper of the maker's com.garravan.commons library (payload type detection and value extraction).
package com.garravan.commons;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Message and partner expressions: an XPath for XML, a JsonPath for JSON, a regular expression for
 * text (its first group, else the whole match) and "SEGMENT.element[.component]" for EDI, e.g.
 * "UNB.2.1". Without an expression EDI payloads give the message type and the sender id of their
 * envelope; other types give null.
 */
public final class DocumentHelper {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private DocumentHelper() {
    }

    public static FileType identifyFileType(String payload, Charset charset) {
        return identifyFileType(payload.getBytes(charset));
    }

    public static FileType identifyFileType(byte[] payload) {
        if (payload == null || payload.length == 0) {
            return FileType.TEXT;
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString();
        } catch (CharacterCodingException ex) {
            return FileType.BINARY;
        }
        if (text.indexOf('\u0000') >= 0) {
            return FileType.BINARY;
        }
        String trimmed = text.replace("\uFEFF", "").trim();
        if (trimmed.startsWith("<") && isXml(payload)) {
            return FileType.XML;
        }
        if ((trimmed.startsWith("{") || trimmed.startsWith("[")) && isJson(trimmed)) {
            return FileType.JSON;
        }
        if (trimmed.startsWith("UNA") || trimmed.startsWith("UNB")) {
            return FileType.EDIFACT;
        }
        if (trimmed.startsWith("ISA") && trimmed.length() > 106) {
            return FileType.X12;
        }
        if (trimmed.startsWith("STX=")) {
            return FileType.TRADACOMS;
        }
        return FileType.TEXT;
    }

    public static String extractMessageValueFromPayload(FileType fileType, String expression, byte[] payload) {
        return extractValue(fileType, expression, payload, true);
    }

    public static String extractPartnerValueFromPayload(FileType fileType, String expression, byte[] payload) {
        return extractValue(fileType, expression, payload, false);
    }

    private static String extractValue(FileType fileType, String expression, byte[] payload, boolean messageValue) {
        if (payload == null || fileType == null) {
            return null;
        }
        boolean noExpression = expression == null || expression.isBlank();
        String text = new String(payload, StandardCharsets.UTF_8).replace("\uFEFF", "");
        switch (fileType) {
            case XML -> {
                return noExpression ? null : evaluateXPath(payload, expression.trim());
            }
            case JSON -> {
                return noExpression ? null : evaluateJsonPath(text, expression.trim());
            }
            case EDIFACT, X12, TRADACOMS -> {
                String effectiveExpression = noExpression ? defaultEdiExpression(fileType, messageValue) : expression.trim();
                return EdiSegments.of(fileType, text).value(effectiveExpression);
            }
            case TEXT -> {
                if (noExpression) {
                    return null;
                }
                Matcher matcher = Pattern.compile(expression).matcher(text);
                if (!matcher.find()) {
                    return null;
                }
                return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
            }
            default -> {
                return null;
            }
        }
    }

    private static String defaultEdiExpression(FileType fileType, boolean messageValue) {
        return switch (fileType) {
            case EDIFACT -> messageValue ? "UNH.2.1" : "UNB.2.1";
            case X12 -> messageValue ? "ST.1" : "ISA.6";
            default -> messageValue ? "MHD.2.1" : "STX.2.1";
        };
    }

    private static boolean isXml(byte[] payload) {
        try {
            return XMLUtils.parseDocument(payload).getDocumentElement() != null;
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isJson(String text) {
        try {
            JSON_MAPPER.readTree(text);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private static String evaluateXPath(byte[] payload, String expression) {
        try {
            Document document = XMLUtils.parseDocument(payload);
            if (expression.contains(":") && !expression.contains("::")) {
                List<Node> nodes = XMLUtils.selectNodes(document, expression);
                return nodes.isEmpty() ? null : nodes.get(0).getTextContent();
            }
            String value = XPathFactory.newInstance().newXPath().evaluate(expression, document);
            return value == null || value.isEmpty() ? null : value;
        } catch (IOException | XPathExpressionException ex) {
            return null;
        }
    }

    private static String evaluateJsonPath(String json, String expression) {
        try {
            Object value = JsonPath.read(json, expression);
            if (value instanceof List<?> list) {
                value = list.isEmpty() ? null : list.get(0);
            }
            return value == null ? null : String.valueOf(value);
        } catch (PathNotFoundException | IllegalArgumentException ex) {
            return null;
        }
    }

    // Splits an EDI interchange into segments using the separators its envelope declares.
    private record EdiSegments(List<String> segments, char elementSeparator, char componentSeparator, char tagSeparator) {

        static EdiSegments of(FileType fileType, String text) {
            String data = text.strip();
            char element;
            char component;
            char terminator;
            char tag;
            if (fileType == FileType.X12) {
                element = data.charAt(3);
                component = data.charAt(104);
                terminator = data.charAt(105);
                tag = element;
            } else if (fileType == FileType.EDIFACT && data.startsWith("UNA") && data.length() >= 9) {
                component = data.charAt(3);
                element = data.charAt(4);
                terminator = data.charAt(8);
                tag = element;
                data = data.substring(9);
            } else {
                component = ':';
                element = '+';
                terminator = '\'';
                tag = fileType == FileType.TRADACOMS ? '=' : '+';
            }
            List<String> segments = List.of(data.split(Pattern.quote(String.valueOf(terminator))))
                .stream()
                .map(String::strip)
                .filter(segment -> !segment.isEmpty())
                .toList();
            return new EdiSegments(segments, element, component, tag);
        }

        String value(String expression) {
            String[] parts = expression.split("\\.");
            String segmentTag = parts[0];
            for (String segment : segments) {
                int tagEnd = segment.indexOf(tagSeparator);
                String currentTag = tagEnd < 0 ? segment : segment.substring(0, tagEnd);
                if (!currentTag.equals(segmentTag) || tagEnd < 0) {
                    continue;
                }
                String[] elements = segment.substring(tagEnd + 1).split(Pattern.quote(String.valueOf(elementSeparator)), -1);
                int elementIndex = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
                if (elementIndex < 1 || elementIndex > elements.length) {
                    return null;
                }
                String value = elements[elementIndex - 1];
                if (parts.length > 2) {
                    String[] components = value.split(Pattern.quote(String.valueOf(componentSeparator)), -1);
                    int componentIndex = Integer.parseInt(parts[2]);
                    value = componentIndex >= 1 && componentIndex <= components.length ? components[componentIndex - 1] : null;
                }
                return value == null ? null : value.strip();
            }
            return null;
        }
    }
}
