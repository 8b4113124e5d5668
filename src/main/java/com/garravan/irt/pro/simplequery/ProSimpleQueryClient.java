/*
 * Reads the PI/PO Repository and Directory through their Simple Query and export pages. For an
 * object type it builds the query URL, fetches it through PollingHttpClient, and scrapes the
 * returned HTML with regular expressions. ROW_PATTERN finds table rows. Object ids and versions
 * come from the link parameters of each row, and the other columns are read by position.
 * OBJECT_TYPE_TO_PRO_TYPE translates between the program's object types and the system's type ids
 * in both directions. The class also reads the release from the about page, downloads single
 * object exports, lists the references inside an export and groups software component versions by
 * component.
 */
package com.garravan.irt.pro.simplequery;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.enumeration.ProSystemVersion;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.pro.simplequery.dto.SwcMappingObjectDto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.UriComponentsBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Client of the Simple Query of the Enterprise Services Repository (/rep/support/SimpleQuery),
 * which answers with an HTML table.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class ProSimpleQueryClient {

    /**
     * Lists workspaces, which are software component versions, with the link, text and name
     * columns. querySwcMapping takes the id from the link and the name from the first non-empty
     * cell.
     */
    static final String SWC_QUERY_PATH = "/rep/support/SimpleQuery?changeListUser=&deletedL=B&syncTabL=true&types=workspace"
        + "&result=RA_XILINK&result=TEXT&result=NAME&action=Start+query";

    /**
     * DOTALL lets a row or cell span line breaks, and the lazy group ends at the nearest closing
     * tag. CASE_INSENSITIVE also accepts upper-case TR and TD tags.
     */
    private static final Pattern ROW_PATTERN = Pattern.compile("<tr[^>]*>(.*?)</tr>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern CELL_PATTERN = Pattern.compile("<td[^>]*>(.*?)</td>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches a 32-digit hex id after ?, & or ; in a link, including the HTML-escaped form &amp;.
     * The parameter may be named objectId, id or guid.
     */
    private static final Pattern SWC_GUID_PATTERN = Pattern.compile("[?&;](?:amp;)?(?:objectId|id|guid)=([0-9a-fA-F]{32})");
    private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]+>");

    /**
     * Captures each name=value link parameter. The value ends at the next &, quote or angle
     * bracket, so it may still be HTML-escaped until linkParameters unescapes it.
     */
    private static final Pattern LINK_PARAMETER_PATTERN = Pattern.compile("[?&;](?:amp;)?(\\w+)=([^&\"'<>]*)");
    /**
     * The first 7.x number anywhere on the about page is taken as the release.
     */
    private static final Pattern RELEASE_PATTERN = Pattern.compile("7\\.\\d+");
    /**
     * Used both to format the changedSince filter and to parse the change-date column. A new
     * SimpleDateFormat is created for each use because that class is not thread-safe.
     */
    private static final String QUERY_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

    /**
     * Type ids of the Repository and Directory for the object types the program synchronizes.
     */
    private static final Map<TrackedObjectType, String> OBJECT_TYPE_TO_PRO_TYPE = new EnumMap<>(TrackedObjectType.class);

    static {
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.DATA_TYPE, "ifmtypedef");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.DATA_TYPE_ENCHANCEMENT, "ifmtypeenh");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.MESSAGE_TYPE, "ifmmessage");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.SERVICE_INTERFACE, "ifmmessif");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.EXTERNAL_DEFINITION, "ifmextdef");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.EXTERNAL_MESSAGE, "ifmextmes");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.OPERATION, "ifmoper");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.CONTEXT_OBJECTS, "ifmcontobj");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.MESSAGE_MAPPING, "XI_TRAFO");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.OPERATION_MAPPING, "MAPPING");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.MAPPING_TEMPLATE, "MAPPING_TEMPLATE");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.FUNCTION_LIBRARY, "FUNC_LIB");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.IMPORTED_ARCHIVE, "TRAFO_JAR");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.ARCHIVE_PROGRAM, "TRAFO_JAR_PROGRAM");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.FUNCTION_MODULE, "rfcfunc");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.IDOC, "idoc");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.RFC_MESSAGE, "rfc");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.FOLDER, "FOLDER");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.CHANNEL, "Channel");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.ICO, "AllInOne");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.SENDER_AGREEMENT, "InboundBinding");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.RECEIVER_AGREEMENT, "OutboundBinding");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.RECEIVER_DETERMINATION, "RoutingRelation");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.INTERFACE_DETERMINATION, "MappingRelation");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PARTY, "Party");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.COMPONENT, "Service");
        // COMPONENT and SYSTEM share the type id Service. A reverse lookup of Service in
        // toObjectType therefore returns whichever of the two comes first in enum order and passes
        // the registry filter.
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.SYSTEM, "Service");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.SCENARIO, "DirectoryView");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PRO_IFLOW, "IntegrationFlow");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.DIR_FOLDER, "Folder");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_AGREEMENT, "TPMAgreement");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_PARTNER, "TPMPartner");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_TEMPLATE, "TPMTemplate");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_CPROFILE, "TPMCertificateProfile");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_FPROFILE, "TPMFunctionalProfile");
        OBJECT_TYPE_TO_PRO_TYPE.put(TrackedObjectType.PI_CODELIST, "TPMCodeList");
    }

    /**
     * Performs the GET requests. The query methods decode its response bytes as UTF-8, while
     * readObjectPayload returns them unchanged.
     */
    private final PollingHttpClient pollingHttpClient;

    /**
     * The objects of one type, changed after the given time (all objects without it). The
     * query's result columns are: object link, name, namespace, software component version,
     * changed at, changed by.
     */
    public List<ProObject> queryObjects(ConnectionProperties connectionProperties, TrackedObjectType objectType, Date changedAfter) {
        // A type with no type id throws here, before any request is sent. The type's registry
        // picks the /rep or the /dir prefix.
        String proType = toProType(objectType);
        boolean repository = RegistryType.REPOSITORY.equals(TrackedObjectType.getRegistryTypeByObjectType(objectType));
        StringBuilder pathAndQuery = new StringBuilder(repository ? "/rep" : "/dir")
            .append("/support/SimpleQuery?changeListUser=&deletedL=B&syncTabL=true&types=").append(proType)
            .append("&result=RA_XILINK&result=NAME&result=NAMESPACE&result=SWCV&result=MODIFYDATE&result=MODIFYUSER&action=Start+query");
        // Without a date, all objects of the type are listed. The space in the formatted time is
        // sent as '+', which is the query-string form of a space.
        if (changedAfter != null) {
            pathAndQuery.append("&changedSince=").append(new SimpleDateFormat(QUERY_DATE_FORMAT).format(changedAfter).replace(" ", "+"));
        }
        String html = new String(pollingHttpClient.get(connectionProperties, pathAndQuery.toString()), StandardCharsets.UTF_8);
        List<ProObject> proObjects = new ArrayList<>();
        Matcher rows = ROW_PATTERN.matcher(html);
        while (rows.find()) {
            Map<String, String> linkParameters = linkParameters(rows.group(1));
            // Rows that carry no object link, i.e. no objectId or key parameter, are skipped.
            if (!linkParameters.containsKey("key") && !linkParameters.containsKey("objectId")) {
                continue;
            }
            List<String> cells = cellTexts(rows.group(1));
            ProObject proObject = repository ? new ESRepositoryObject() : new ProObject();
            // objectId wins over key when a row has both. The version and swcGuid stay null when
            // the link lacks them.
            proObject.setId(linkParameters.getOrDefault("objectId", linkParameters.get("key")));
            proObject.setVersionId(linkParameters.get("version"));
            proObject.setSWCVersionId(linkParameters.get("swcGuid"));
            proObject.setObjectType(objectType);
            // Only Repository objects get a name and a namespace. Cell 0 is the link column, so
            // name, namespace, SWC, change date and user sit at indexes 1 to 5. A missing or empty
            // cell becomes null.
            if (proObject instanceof ESRepositoryObject esRepositoryObject) {
                esRepositoryObject.setName(cell(cells, 1));
                esRepositoryObject.setNameSpace(cell(cells, 2));
            }
            proObject.setSWCName(cell(cells, 3));
            // A date that doesn't fit dd.MM.yyyy HH:mm:ss aborts the whole query with a
            // ProApiException.
            proObject.setLastChangeDate(toDate(cell(cells, 4)));
            proObject.setChangedBy(cell(cells, 5));
            proObjects.add(proObject);
        }
        log.debug("#queryObjects: {} objects of type {}", proObjects.size(), objectType);
        return proObjects;
    }

    /**
     * The release is taken from the Repository's about page ("7.50", "7.31", ...).
     */
    public ProSystemVersion queryProSystemVersion(ConnectionProperties connectionProperties) {
        String html = new String(pollingHttpClient.get(connectionProperties, "/rep/support/about"), StandardCharsets.UTF_8);
        Matcher release = RELEASE_PATTERN.matcher(html);
        if (!release.find()) {
            throw new ProApiException("The Repository didn't report its release");
        }
        // The release becomes a constant name, e.g. 7.50 gives PRO_7_50. A constant matches when
        // its name equals that name or is a prefix of it, and the first match in declaration order
        // wins.
        String constantName = "PRO_" + release.group().replace('.', '_');
        for (ProSystemVersion proSystemVersion : ProSystemVersion.values()) {
            if (proSystemVersion.name().equals(constantName) || constantName.startsWith(proSystemVersion.name())) {
                return proSystemVersion;
            }
        }
        // Reached when a release was found but no constant matches it.
        throw new ProApiException("Unsupported PI/PO release " + release.group());
    }

    /**
     * The XML of one object version as the Repository or Directory exports it.
     */
    public byte[] readObjectPayload(ConnectionProperties connectionProperties, TrackedObjectType objectType, String objectId, String versionId, String swcId) {
        boolean repository = RegistryType.REPOSITORY.equals(TrackedObjectType.getRegistryTypeByObjectType(objectType));
        // The builder encodes the parameter values. swcGuid is left out entirely when swcId is
        // null.
        String pathAndQuery = UriComponentsBuilder.fromPath(repository ? "/rep/read/ext" : "/dir/read/ext")
            .queryParam("type", toProType(objectType))
            .queryParam("key", objectId)
            .queryParam("version", versionId)
            .queryParamIfPresent("swcGuid", Optional.ofNullable(swcId))
            .encode()
            .build()
            .toUriString();
        return pollingHttpClient.get(connectionProperties, pathAndQuery);
    }

    /**
     * The Repository objects that an exported object refers to. A reference is a key element
     * (typeID attribute, name and namespace as elem children) beside a vc element that names the
     * software component version (swcGuid); the key in idInfo is the object itself.
     */
    public List<ESRepositoryObject> readReferencedObjects(byte[] payload) {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because getElementsByTagNameNS and getLocalName below
            // rely on local names such as key, vc, elem and idInfo.
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
        } catch (ParserConfigurationException | SAXException | IOException ex) {
            throw new ProApiException("Unreadable Repository object", ex);
        }
        List<ESRepositoryObject> referencedObjects = new ArrayList<>();
        // Every key element in the document is a candidate, in document order and in any
        // namespace.
        NodeList keys = document.getElementsByTagNameNS("*", "key");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            TrackedObjectType objectType = toObjectType(key.getAttribute("typeID"), RegistryType.REPOSITORY);
            Element vc = childElement((Element) key.getParentNode(), "vc");
            // A key is skipped in three cases: its typeID is not a synchronized Repository type
            // (an absent attribute reads as an empty string and matches none), its parent has no
            // direct vc child, or it sits in idInfo and so describes the exported object itself.
            if (objectType == null || vc == null || "idInfo".equals(key.getParentNode().getLocalName())) {
                continue;
            }
            ESRepositoryObject referencedObject = new ESRepositoryObject();
            referencedObject.setObjectType(objectType);
            NodeList elems = key.getElementsByTagNameNS("*", "elem");
            // Name and namespace are the first and second elem descendants of the key, and either
            // is null if missing. Id and version are never set for references.
            referencedObject.setName(elems.getLength() > 0 ? elems.item(0).getTextContent() : null);
            referencedObject.setNameSpace(elems.getLength() > 1 ? elems.item(1).getTextContent() : null);
            // An absent swcGuid attribute yields an empty string, not null.
            referencedObject.setSWCVersionId(vc.getAttribute("swcGuid"));
            referencedObjects.add(referencedObject);
        }
        return referencedObjects;
    }

    /**
     * Only direct children are searched, unlike getElementsByTagNameNS, which also finds deeper
     * descendants.
     */
    private static Element childElement(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && localName.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * The object type of a Repository or Directory type id; null for a type the program doesn't
     * synchronize.
     */
    public static TrackedObjectType toObjectType(String proType, RegistryType registryType) {
        // EnumMap iterates in enum declaration order, so when two types share a type id in the
        // same registry, the earlier one is returned. A null or unknown type id matches no entry
        // and gives null.
        return OBJECT_TYPE_TO_PRO_TYPE.entrySet().stream()
            .filter(entry -> entry.getValue().equals(proType) && registryType.equals(TrackedObjectType.getRegistryTypeByObjectType(entry.getKey())))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
    }

    private static String toProType(TrackedObjectType objectType) {
        String proType = OBJECT_TYPE_TO_PRO_TYPE.get(objectType);
        if (proType == null) {
            throw new ProApiException(String.format("Objects of type %s can't be queried from PI/PO", objectType));
        }
        return proType;
    }

    /**
     * putIfAbsent keeps the first value of a parameter that appears several times in one row, for
     * example when the row holds more than one link.
     */
    private static Map<String, String> linkParameters(String row) {
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher matcher = LINK_PARAMETER_PATTERN.matcher(row);
        while (matcher.find()) {
            parameters.putIfAbsent(matcher.group(1), StringEscapeUtils.unescapeHtml4(matcher.group(2)));
        }
        return parameters;
    }

    private static List<String> cellTexts(String row) {
        List<String> cells = new ArrayList<>();
        Matcher matcher = CELL_PATTERN.matcher(row);
        while (matcher.find()) {
            // Tags are removed before HTML entities are unescaped. An escaped &lt; in the text
            // therefore survives as a literal < instead of being stripped as a tag.
            cells.add(StringEscapeUtils.unescapeHtml4(TAG_PATTERN.matcher(matcher.group(1)).replaceAll("")).trim());
        }
        return cells;
    }

    private static String cell(List<String> cells, int index) {
        // Returns null both for a column the row lacks and for an empty cell, so callers never
        // receive empty strings.
        return index < cells.size() && !cells.get(index).isEmpty() ? cells.get(index) : null;
    }

    private static Date toDate(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(QUERY_DATE_FORMAT).parse(value);
        } catch (ParseException ex) {
            throw new ProApiException("Unreadable change date in Simple Query result: " + value, ex);
        }
    }

    /**
     * Software component versions with the same name belong to one software component; each id is
     * mapped to the ids of all versions of its component.
     */
    public SwcMappingObjectDto querySwcMapping(ConnectionProperties connectionProperties) {
        String html = new String(pollingHttpClient.get(connectionProperties, SWC_QUERY_PATH), StandardCharsets.UTF_8);
        // The TreeMap keeps the ids sorted, so each component's id set built below is also in id
        // order. A guid seen twice keeps the name from its last row.
        Map<String, String> swcIdToSwcName = new TreeMap<>();
        Matcher rows = ROW_PATTERN.matcher(html);
        while (rows.find()) {
            String row = rows.group(1);
            Matcher guid = SWC_GUID_PATTERN.matcher(row);
            if (!guid.find()) {
                continue;
            }
            Matcher cells = CELL_PATTERN.matcher(row);
            String name = null;
            // The name is the first cell whose text is non-empty after tags are stripped. A row
            // with no such cell is dropped.
            while (cells.find() && name == null) {
                String text = StringEscapeUtils.unescapeHtml4(TAG_PATTERN.matcher(cells.group(1)).replaceAll("")).trim();
                if (!text.isEmpty()) {
                    name = text;
                }
            }
            if (name != null) {
                // Ids are lower-cased, so the same id written in upper or lower case counts as one
                // entry.
                swcIdToSwcName.put(guid.group(1).toLowerCase(), name);
            }
        }
        if (swcIdToSwcName.isEmpty()) {
            // An empty result is treated as an error rather than returned as an empty mapping.
            throw new ProApiException("Simple Query returned no software component versions");
        }
        Map<String, LinkedHashSet<String>> swcNameToIds = new LinkedHashMap<>();
        // Groups ids by component name. For example, "SC_A, 1.0 of v" with id a1 and "SC_A, 2.0 of
        // v" with id b2 both fall under SC_A, giving the set {a1, b2}.
        swcIdToSwcName.forEach((id, name) -> swcNameToIds.computeIfAbsent(swcNameOf(name), key -> new LinkedHashSet<>()).add(id));
        Map<String, LinkedHashSet<String>> swcIdsMapping = new TreeMap<>();
        // Every id is mapped to the same set object as the other ids of its component, so a1 and
        // b2 both point to one shared {a1, b2}. Changing that set through one id changes it for
        // all of them.
        swcIdToSwcName.forEach((id, name) -> swcIdsMapping.put(id, swcNameToIds.get(swcNameOf(name))));
        log.debug("#querySwcMapping: {} software component versions", swcIdToSwcName.size());
        return new SwcMappingObjectDto(swcIdToSwcName, swcIdsMapping);
    }

    /**
     * "SC_NAME, 1.0 of vendor.com" names the version; the component is the part before the comma.
     */
    private static String swcNameOf(String swcVersionName) {
        // A name with no comma, or with a comma in first position, is used whole as the component
        // name.
        int comma = swcVersionName.indexOf(',');
        return comma > 0 ? swcVersionName.substring(0, comma).trim() : swcVersionName;
    }
}
