// Stands in for DiffHelper of the maker's com.garravan.diff library; the line diff itself is java-diff-utils.
package com.garravan.diff.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.commons.XMLUtils;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.diff.core.dto.ComparisonParameters;
import com.garravan.diff.core.dto.DiffLine;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.DiffType;
import com.garravan.diff.core.enumeration.FileType;
import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider;
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Compares two versions of a payload line by line after bringing both into one canonical form per
 * file type: XML and JSON are reformatted one element or value per line (JSON keys sorted), EDI is
 * split into segments, text into lines. Ignored items are removed and collection items matched by
 * the identification rules are put into key order before the comparison.
 */
@Slf4j
public class DiffHelper {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private static final Configuration JSON_PATH_CONFIGURATION = Configuration.builder()
        .jsonProvider(new JacksonJsonNodeJsonProvider(JSON_MAPPER))
        .mappingProvider(new JacksonMappingProvider(JSON_MAPPER))
        .options(Option.SUPPRESS_EXCEPTIONS)
        .build();

    public DiffReport compareAndBuildReport(byte[] oldPayload, byte[] newPayload, FileType fileType) {
        return compareAndBuildReport(oldPayload, newPayload, fileType, null, null, null);
    }

    public DiffReport compareAndBuildReport(
        byte[] oldPayload,
        byte[] newPayload,
        FileType fileType,
        List<String> itemIgnoreList,
        ComparisonParameters comparisonParameters,
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules
    ) {
        ComparisonParameters parameters = comparisonParameters != null ? comparisonParameters : new ComparisonParameters();
        List<String> ignoreList = itemIgnoreList != null ? itemIgnoreList : List.of();
        List<CollectionItemIdentificationRule> rules = collectionItemIdentificationRules != null ? collectionItemIdentificationRules : List.of();

        List<Line> oldLines = toLines(oldPayload, fileType, ignoreList, parameters, rules);
        List<Line> newLines = toLines(newPayload, fileType, ignoreList, parameters, rules);

        DiffReport report = new DiffReport();
        report.setOldVersion(toDiffLines(oldLines));
        report.setNewVersion(toDiffLines(newLines));

        List<AbstractDelta<Line>> deltas = DiffUtils.diff(oldLines, newLines, (first, second) -> first.key().equals(second.key())).getDeltas();
        for (AbstractDelta<Line> delta : deltas) {
            DeltaType deltaType = delta.getType();
            DiffType oldSide = deltaType == DeltaType.CHANGE ? DiffType.CHANGED : DiffType.DELETED;
            DiffType newSide = deltaType == DeltaType.CHANGE ? DiffType.CHANGED : DiffType.ADDED;
            mark(report.getOldVersion(), delta.getSource().getPosition(), delta.getSource().size(), oldSide);
            mark(report.getNewVersion(), delta.getTarget().getPosition(), delta.getTarget().size(), newSide);
        }
        report.setDiffExists(!deltas.isEmpty());
        return report;
    }

    private static void mark(List<DiffLine> lines, int position, int size, DiffType diffType) {
        for (int i = position; i < position + size; i++) {
            lines.get(i).setDiffType(diffType);
        }
    }

    private static List<DiffLine> toDiffLines(List<Line> lines) {
        List<DiffLine> diffLines = new ArrayList<>(lines.size());
        for (int i = 0; i < lines.size(); i++) {
            diffLines.add(new DiffLine(i + 1, lines.get(i).text(), lines.get(i).elementName(), DiffType.NONE));
        }
        return diffLines;
    }

    private List<Line> toLines(
        byte[] payload,
        FileType fileType,
        List<String> ignoreList,
        ComparisonParameters parameters,
        List<CollectionItemIdentificationRule> rules
    ) {
        List<Line> lines = new ArrayList<>();
        if (payload == null || payload.length == 0) {
            return lines;
        }
        FileType effectiveType = fileType != null ? fileType : FileType.TEXT;
        switch (effectiveType) {
            case XML -> {
                try {
                    Document document = XMLUtils.parseDocument(payload);
                    if (document.getDocumentElement() != null) {
                        prepareXml(document, ignoreList, rules);
                        renderXml(document.getDocumentElement(), "", parameters.isTrimWhitespacesInXml(), lines);
                        return lines;
                    }
                    log.debug("Payload is not well-formed XML, it is compared as text");
                } catch (IOException ex) {
                    log.debug("Payload is not well-formed XML, it is compared as text: {}", ex.getMessage());
                }
            }
            case JSON -> {
                try {
                    JsonNode root = prepareJson(JSON_MAPPER.readTree(payload), ignoreList, rules);
                    renderJson(root, "$", "", "", lines);
                    return lines;
                } catch (IOException ex) {
                    log.debug("Payload is not valid JSON, it is compared as text: {}", ex.getMessage());
                }
            }
            case EDIFACT, X12, TRADACOMS -> {
                renderEdi(new String(payload, StandardCharsets.UTF_8), effectiveType, ignoreList, lines);
                return lines;
            }
            case BINARY -> {
                lines.add(new Line(String.format("Binary content: %d bytes, SHA-256 %s", payload.length, sha256(payload)), null));
                return lines;
            }
            default -> {
            }
        }
        List<Pattern> ignorePatterns = ignoreList.stream().map(Pattern::compile).toList();
        for (String textLine : new String(payload, StandardCharsets.UTF_8).split("\\R", -1)) {
            if (ignorePatterns.stream().noneMatch(pattern -> pattern.matcher(textLine).find())) {
                lines.add(new Line(textLine, null));
            }
        }
        return lines;
    }

    private static void prepareXml(Document document, List<String> ignoreList, List<CollectionItemIdentificationRule> rules) {
        for (String ignoredPath : ignoreList) {
            for (Node node : XMLUtils.selectNodes(document, ignoredPath)) {
                if (node instanceof Attr attribute) {
                    attribute.getOwnerElement().removeAttributeNode(attribute);
                } else if (node.getParentNode() != null) {
                    node.getParentNode().removeChild(node);
                }
            }
        }
        for (CollectionItemIdentificationRule rule : rules) {
            Map<Node, List<Node>> parentToItems = new LinkedHashMap<>();
            for (Node item : XMLUtils.selectNodes(document, rule.getItemPath())) {
                if (item.getParentNode() != null) {
                    parentToItems.computeIfAbsent(item.getParentNode(), parent -> new ArrayList<>()).add(item);
                }
            }
            parentToItems.forEach((parent, items) -> {
                Node anchor = items.get(items.size() - 1).getNextSibling();
                while (items.contains(anchor)) {
                    anchor = anchor.getNextSibling();
                }
                List<Node> sortedItems = new ArrayList<>(items);
                sortedItems.sort(Comparator.comparing(item -> xmlItemKey(item, rule.getIdentifierPath())));
                items.forEach(parent::removeChild);
                for (Node item : sortedItems) {
                    parent.insertBefore(item, anchor);
                }
            });
        }
    }

    private static String xmlItemKey(Node item, String identifierPath) {
        try {
            return XPathFactory.newInstance().newXPath().evaluate(identifierPath, item);
        } catch (XPathExpressionException ex) {
            throw new IllegalArgumentException("Invalid identifier XPath: " + identifierPath, ex);
        }
    }

    private static void renderXml(Element element, String parentPath, boolean trim, List<Line> lines) {
        String name = element.getNodeName();
        String path = parentPath + "/" + name;
        StringBuilder openTag = new StringBuilder("<").append(name);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            openTag.append(' ').append(attribute.getNodeName()).append("=\"").append(escapeXml(attribute.getNodeValue())).append('"');
        }

        List<Node> children = new ArrayList<>();
        boolean hasElementChildren = false;
        NodeList childNodes = element.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node child = childNodes.item(i);
            hasElementChildren |= child.getNodeType() == Node.ELEMENT_NODE;
            if (child.getNodeType() == Node.ELEMENT_NODE || child.getNodeType() == Node.COMMENT_NODE || isText(child)) {
                children.add(child);
            }
        }
        // Whitespace between child elements is layout, never content.
        if (hasElementChildren || trim) {
            children.removeIf(child -> isText(child) && child.getNodeValue().isBlank());
        }

        if (children.isEmpty()) {
            lines.add(new Line(openTag + "/>", path));
        } else if (children.stream().allMatch(DiffHelper::isText)) {
            StringBuilder text = new StringBuilder();
            children.forEach(child -> text.append(child.getNodeValue()));
            String value = trim ? text.toString().strip() : text.toString();
            lines.add(new Line(openTag + ">" + escapeXml(value) + "</" + name + ">", path));
        } else {
            lines.add(new Line(openTag + ">", path));
            for (Node child : children) {
                if (child instanceof Element childElement) {
                    renderXml(childElement, path, trim, lines);
                } else if (child.getNodeType() == Node.COMMENT_NODE) {
                    lines.add(new Line("<!--" + child.getNodeValue() + "-->", path));
                } else {
                    lines.add(new Line(escapeXml(trim ? child.getNodeValue().strip() : child.getNodeValue()), path));
                }
            }
            lines.add(new Line("</" + name + ">", path));
        }
    }

    private static boolean isText(Node node) {
        return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    private static String escapeXml(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JsonNode prepareJson(JsonNode root, List<String> ignoreList, List<CollectionItemIdentificationRule> rules) {
        DocumentContext context = JsonPath.using(JSON_PATH_CONFIGURATION).parse(root);
        for (String ignoredPath : ignoreList) {
            context.delete(toJsonPath(ignoredPath));
        }
        for (CollectionItemIdentificationRule rule : rules) {
            context.map(toJsonPath(rule.getItemPath()), (value, configuration) -> {
                if (!(value instanceof ArrayNode array)) {
                    return value;
                }
                List<JsonNode> items = new ArrayList<>();
                array.forEach(items::add);
                items.sort(Comparator.comparing(item -> item.path(rule.getIdentifierPath()).asText("")));
                ArrayNode sorted = JSON_MAPPER.createArrayNode();
                items.forEach(sorted::add);
                return sorted;
            });
        }
        return sortKeys(context.json());
    }

    // JSON pointers ("/a/b") are accepted as well as JsonPath.
    private static String toJsonPath(String path) {
        if (path.startsWith("/")) {
            StringBuilder jsonPath = new StringBuilder("$");
            for (String segment : path.substring(1).split("/")) {
                String key = segment.replace("~1", "/").replace("~0", "~");
                jsonPath.append(key.matches("\\d+") ? "[" + key + "]" : "['" + key.replace("'", "\\'") + "']");
            }
            return jsonPath.toString();
        }
        return path;
    }

    private static JsonNode sortKeys(JsonNode node) {
        if (node instanceof ObjectNode object) {
            Map<String, JsonNode> sorted = new TreeMap<>();
            object.properties().forEach(field -> sorted.put(field.getKey(), sortKeys(field.getValue())));
            ObjectNode result = JSON_MAPPER.createObjectNode();
            result.setAll(sorted);
            return result;
        }
        if (node instanceof ArrayNode array) {
            ArrayNode result = JSON_MAPPER.createArrayNode();
            array.forEach(item -> result.add(sortKeys(item)));
            return result;
        }
        return node;
    }

    private static void renderJson(JsonNode node, String path, String prefix, String suffix, List<Line> lines) {
        if (node.isObject() && !node.isEmpty()) {
            lines.add(new Line(prefix + "{", path));
            List<Map.Entry<String, JsonNode>> fields = new ArrayList<>();
            fields.addAll(node.properties());
            for (int i = 0; i < fields.size(); i++) {
                Map.Entry<String, JsonNode> field = fields.get(i);
                renderJson(field.getValue(), path + "." + field.getKey(), JSON_MAPPER.valueToTree(field.getKey()) + ": ", i < fields.size() - 1 ? "," : "", lines);
            }
            lines.add(new Line("}" + suffix, path));
        } else if (node.isArray() && !node.isEmpty()) {
            lines.add(new Line(prefix + "[", path));
            for (int i = 0; i < node.size(); i++) {
                renderJson(node.get(i), path + "[" + i + "]", "", i < node.size() - 1 ? "," : "", lines);
            }
            lines.add(new Line("]" + suffix, path));
        } else {
            lines.add(new Line(prefix + node + suffix, path));
        }
    }

    private static void renderEdi(String interchange, FileType fileType, List<String> ignoreList, List<Line> lines) {
        String data = interchange.strip();
        char terminator = '\'';
        char tagSeparator = fileType == FileType.TRADACOMS ? '=' : '+';
        if (fileType == FileType.X12 && data.length() > 105) {
            terminator = data.charAt(105);
            tagSeparator = data.charAt(3);
        } else if (fileType == FileType.EDIFACT && data.startsWith("UNA") && data.length() >= 9) {
            terminator = data.charAt(8);
            tagSeparator = data.charAt(4);
        }
        for (String segment : data.split(Pattern.quote(String.valueOf(terminator)))) {
            String trimmed = segment.strip();
            if (trimmed.isEmpty()) {
                continue;
            }
            int tagEnd = trimmed.indexOf(tagSeparator);
            String tag = tagEnd < 0 ? trimmed : trimmed.substring(0, tagEnd);
            if (ignoreList.stream().noneMatch(ignored -> ignored.equals(tag) || trimmed.matches(ignored))) {
                lines.add(new Line(trimmed + terminator, tag));
            }
        }
    }

    private static String sha256(byte[] payload) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private record Line(String text, String elementName) {

        String key() {
            return elementName + '\u0000' + text;
        }
    }
}
