/*
 * Static helpers for moving API Management objects between the systems of a landscape. One
 * computes an object's name on a target landscape item from the landscape's name mapping rules.
 * Two read and rewrite the properties of proxy target endpoint XML files; both walk the properties
 * through forEachTargetEndPointProperty, so reading and writing use the same keys. One picks out
 * the names of virtual objects.
 */
package com.garravan.irt.devops.transport.apimgmt;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Names and parameters of API Management objects on the systems of a landscape.
 */
public final class ApiManagementTransportUtils {

    // The folder of a proxy archive that holds the target endpoint files, as ApiProxyModel reads them.
    private static final String TARGET_ENDPOINT_FOLDER = "TargetEndpoint/";

    /**
     * The class has only static members and is never instantiated.
     */
    private ApiManagementTransportUtils() {
    }

    /**
     * The id an object gets on a landscape item by the landscape's mapping rule; versioned
     * proxies keep their version suffix after the mapped name.
     */
    public static String createNewApiManagementObjectId(
        String sourceObjectName, LandscapeItem targetLandscapeItem, TrackedObjectType objectType, Landscape landscape, boolean versioned, String version
    ) {
        // On the landscape's source item the name is returned unchanged, with no mapping.
        if (Objects.equals(targetLandscapeItem.getId(), landscape.getSourceLandscapeItem().getId())) {
            return sourceObjectName;
        }
        String baseName = sourceObjectName;
        String suffix = "";
        // For example, name "Orders_v2" with version "v2" on a versioned object gives base
        // "Orders" and suffix "_v2"; the rule maps only "Orders", and "_v2" is appended back. A
        // name that does not end with "_" plus the version is mapped whole.
        if (versioned && StringUtils.isNotBlank(version) && sourceObjectName.endsWith("_" + version)) {
            baseName = StringUtils.removeEnd(sourceObjectName, "_" + version);
            suffix = "_" + version;
        }
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        ParameterMappingRule rule = rules != null ? rules.getObjectTypeToTechnicalNameMappingRuleMap().get(objectType) : null;
        // If there is no rule for the type, the base name is kept. Binary landscapes pass a null
        // system description to the rule, and the others pass the target item's description.
        String mappedName = rule != null ? rule.apply(baseName, landscape.isBinary() ? null : targetLandscapeItem.getSystemDescription()) : baseName;
        return mappedName + suffix;
    }

    /**
     * The properties of a proxy target endpoint file (&lt;Properties&gt;&lt;Property name="..."&gt;value&lt;/Property&gt;),
     * each under the key targetEndpoint.&lt;endpoint name&gt;.&lt;property name&gt; that transport
     * configurations use.
     */
    public static Map<String, String> parseTargetEndPointProperties(byte[] targetEndPointFile) {
        Map<String, String> properties = new LinkedHashMap<>();
        // When two properties share a key, the later text wins but keeps the position of the first
        // one in the ordered map.
        forEachTargetEndPointProperty(parseXml(targetEndPointFile), (key, property) -> properties.put(key, property.getTextContent()));
        return properties;
    }

    /**
     * The proxy archive with the given values in place of the target endpoint properties of the
     * same keys; the other entries stay as they are.
     */
    public static byte[] replaceTargetEndPointProperties(byte[] apiProxyArchive, Map<String, String> keyToValue) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // Each entry is copied into a new archive. Try-with-resources closes the output stream
        // before the bytes are taken at the return, and closing it is what finishes the archive.
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(apiProxyArchive)); ZipOutputStream output = new ZipOutputStream(result)) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // The entry is read in full first, because both branches write its bytes.
                byte[] content = input.readAllBytes();
                // Any path that contains the folder matches, for example
                // "APIProxy/TargetEndpoint/default.xml". Directory entries are copied as they are.
                if (!entry.isDirectory() && entry.getName().contains(TARGET_ENDPOINT_FOLDER)) {
                    Document document = parseXml(content);
                    forEachTargetEndPointProperty(document, (key, property) -> {
                        // Only keys present in the map are changed. A key in the map that matches
                        // no property is ignored.
                        if (keyToValue.containsKey(key)) {
                            property.setTextContent(keyToValue.get(key));
                        }
                    });
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    // The changed DOM is written back with a default Transformer, so the file's
                    // layout may differ from the input even where no value changed.
                    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(file));
                    content = file.toByteArray();
                }
                // Only the entry name is carried over to the new entry.
                output.putNextEntry(new ZipEntry(entry.getName()));
                output.write(content);
                output.closeEntry();
            }
        } catch (IOException | TransformerException ex) {
            throw new ApplicationException("Target endpoint properties cannot be replaced: " + ex.getMessage(), ex);
        }
        return result.toByteArray();
    }

    private static void forEachTargetEndPointProperty(Document document, BiConsumer<String, Element> propertyConsumer) {
        Element root = document.getDocumentElement();
        // The endpoint name comes from the root's name attribute, or else from the text of the
        // first name element under the root. For example, a root with name attribute default and a
        // Property named url gives the key targetEndpoint.default.url.
        String endpointName = root.getAttribute("name");
        NodeList nameNodes = root.getElementsByTagName("name");
        if (StringUtils.isBlank(endpointName) && nameNodes.getLength() > 0) {
            endpointName = nameNodes.item(0).getTextContent().trim();
        }
        // Every Property element of the document is visited in document order, and those with a
        // blank name attribute are skipped.
        NodeList propertyNodes = document.getElementsByTagName("Property");
        for (int index = 0; index < propertyNodes.getLength(); index++) {
            Element property = (Element) propertyNodes.item(index);
            String name = property.getAttribute("name");
            if (StringUtils.isNotBlank(name)) {
                propertyConsumer.accept("targetEndpoint." + endpointName + "." + name, property);
            }
        }
    }

    private static Document parseXml(byte[] xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE declaration is rejected. The parser is not
            // namespace-aware, so tag names match exactly as written.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new ByteArrayInputStream(xml));
        } catch (Exception ex) {
            throw new ApplicationException("Target endpoint properties cannot be read: " + ex.getMessage(), ex);
        }
    }

    /**
     * Virtual copies of API Management objects carry the virtual object prefix.
     */
    public static Set<String> getNamesOfVirtualObjects(Set<TrackedObject> trackedObjects, String virtualObjectPrefix) {
        // A null or empty prefix gives an empty set. Objects without a name are ignored, and equal
        // names collapse into one entry.
        return trackedObjects.stream()
            .map(TrackedObject::getName)
            .filter(name -> name != null && StringUtils.isNotEmpty(virtualObjectPrefix) && name.startsWith(virtualObjectPrefix))
            .collect(Collectors.toSet());
    }
}
