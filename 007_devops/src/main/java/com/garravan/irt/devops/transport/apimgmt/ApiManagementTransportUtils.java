package com.garravan.irt.devops.transport.apimgmt;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Names and parameters of API Management objects on the systems of a landscape.
 */
public final class ApiManagementTransportUtils {

    private ApiManagementTransportUtils() {
    }

    /**
     * The id an object gets on a landscape item by the landscape's mapping rule; versioned
     * proxies keep their version suffix after the mapped name.
     */
    public static String createNewApiManagementObjectId(
        String sourceObjectName, LandscapeItem targetLandscapeItem, TrackedObjectType objectType, Landscape landscape, boolean versioned, String version
    ) {
        if (Objects.equals(targetLandscapeItem.getId(), landscape.getSourceLandscapeItem().getId())) {
            return sourceObjectName;
        }
        String baseName = sourceObjectName;
        String suffix = "";
        if (versioned && StringUtils.isNotBlank(version) && sourceObjectName.endsWith("_" + version)) {
            baseName = StringUtils.removeEnd(sourceObjectName, "_" + version);
            suffix = "_" + version;
        }
        ParameterMappingRules rules = landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
        ParameterMappingRule rule = rules != null ? rules.getObjectTypeToTechnicalNameMappingRuleMap().get(objectType) : null;
        String mappedName = rule != null ? rule.apply(baseName, landscape.isBinary() ? null : targetLandscapeItem.getSystemDescription()) : baseName;
        return mappedName + suffix;
    }

    /**
     * The properties of a proxy target endpoint file (&lt;Properties&gt;&lt;Property name="..."&gt;value&lt;/Property&gt;).
     */
    public static Map<String, String> parseTargetEndPointProperties(byte[] targetEndPointFile) {
        Map<String, String> properties = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setNamespaceAware(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(targetEndPointFile));
            NodeList propertyNodes = document.getElementsByTagName("Property");
            for (int index = 0; index < propertyNodes.getLength(); index++) {
                Element property = (Element) propertyNodes.item(index);
                String name = property.getAttribute("name");
                if (StringUtils.isNotBlank(name)) {
                    properties.put(name, property.getTextContent());
                }
            }
        } catch (Exception ex) {
            throw new ApplicationException("Target endpoint properties cannot be read: " + ex.getMessage(), ex);
        }
        return properties;
    }

    /**
     * Virtual copies of API Management objects carry the virtual object prefix.
     */
    public static Set<String> getNamesOfVirtualObjects(Set<TrackedObject> trackedObjects, String virtualObjectPrefix) {
        return trackedObjects.stream()
            .map(TrackedObject::getName)
            .filter(name -> name != null && StringUtils.isNotEmpty(virtualObjectPrefix) && name.startsWith(virtualObjectPrefix))
            .collect(Collectors.toSet());
    }
}
