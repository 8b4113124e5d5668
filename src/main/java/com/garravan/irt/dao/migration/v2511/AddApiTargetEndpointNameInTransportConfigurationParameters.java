/*
 * Data migration that, for each organization, rewrites the target-endpoint parameter names in the
 * latest transport configurations of API proxies so that they include the name of the proxy's
 * target endpoint. It collects live API_PROXY tracked objects and keeps the latest version of each
 * group. It then scans API_MANAGEMENT landscapes for configurations of proxies whose agent is the
 * landscape's source agent. For each such configuration it reads the single linked
 * API_TARGET_ENDPOINT payload as XML to get its name, edits the deserialized additional data,
 * serializes it and saves the configuration. Proxies with no usable endpoint name are skipped, and
 * any other failure is rethrown, ending the run for that organization.
 */
package com.garravan.irt.dao.migration.v2511;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.migration.DataMigration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;

@Slf4j
@Service
public class AddApiTargetEndpointNameInTransportConfigurationParameters extends DataMigration {

    private static final String PROPERTY_NAME = "apiTargetEndpointNameInTransportConfigurationParametersAdded";
    /**
     * One XmlMapper per migration instance, used only to parse target-endpoint payloads into maps.
     */
    private final ObjectMapper XML_OBJECT_MAPPER;

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;

    public AddApiTargetEndpointNameInTransportConfigurationParameters(
        PlatformTransactionManager platformTransactionManager,
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        @Value("${irt.deployment-type}") String deploymentType,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        LandscapeDao landscapeDao
    ) {
        super(platformTransactionManager, organizationDao, propertyDao, deploymentType);
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.landscapeDao = landscapeDao;

        XML_OBJECT_MAPPER = new XmlMapper();
    }

    @Override
    protected String getPropertyName() {
        // This name is the key the migration reports through the DataMigration hook.
        return PROPERTY_NAME;
    }

    @Override
    protected void processForOrganization(String organizationId, boolean batchMode) {
        // The early return below relies on this search, so an organization without live latest
        // API_PROXY objects never loads landscapes.
        List<TrackedObject> apiProxies = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .objectTypes(Collections.singletonList(TrackedObjectType.API_PROXY))
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );

        if (apiProxies.isEmpty()) {
            log.debug("No API_PROXY objects found for organizationId={}", organizationId);
            return;
        }

        // Only proxies with no next version stay. If two share a groupId the merge function keeps
        // the first one met, so toMap does not throw on duplicates.
        Map<String, TrackedObject> groupIdToTrackedObject = apiProxies.stream()
                .filter(trackedObject -> trackedObject.getNextVersionId() == null)
                .collect(Collectors.toMap(
                        TrackedObject::getGroupId,
                        trackedObject -> trackedObject,
                        (existing, replacement) -> existing
                ));


        // initAgentProperties is requested because the source agent id of each landscape is
        // compared with the proxy agent ids below.
        landscapeDao.searchByCriteria(
                LandscapeSearchCriteria.builder(organizationId)
                        .initAgentProperties(true)
                        .build(),
                batchMode
        )
                .stream()
                .filter(landscape -> landscape.getPlatform().equals(Platform.API_MANAGEMENT))
                .flatMap(landscape -> {


                    // This match uses every found proxy, including ones that have a next version.
                    // The map lookup below is what limits updates to the latest version.
                    List<String> groupIds = apiProxies.stream()
                            .filter(proxy -> proxy.getAgentId().equals(landscape.getSourceAgentId()))
                            .map(TrackedObject::getGroupId)
                            .toList();


                    if (groupIds.isEmpty()) {
                        log.debug("Skipping landscapeId={} (no matching API proxies by agentId={})", landscape.getId(), landscape.getSourceAgentId());
                        return Stream.empty();
                    }


                    // Each landscape contributes only the latest configurations for its matching
                    // groups, and the streams of all landscapes are flattened into one forEach.
                    return transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                            landscape.getId(),
                            groupIds,
                            batchMode
                    ).stream();
                })

                .forEach(configuration -> {
                    try {
                        String groupId = configuration.getTrackedObjectGroupId();
                        // A configuration whose group has no latest-version proxy in the map gives
                        // null here and is left untouched.
                        TrackedObject proxyObject = groupIdToTrackedObject.getOrDefault(groupId, null);

                        if (proxyObject == null) {
                            return;
                        }

                        String targetEndpointName = resolveTargetEndpointName(
                            proxyObject,
                            batchMode
                        );

                        if (targetEndpointName == null) {
                            return;
                        }

                        // The edit is made on the deserialized additional data, so it is
                        // serialized back before update writes the configuration.
                        updateConfigurationWithEndpoint(configuration, targetEndpointName);
                        configuration.serializeAdditionalData();
                        transportConfigurationDao.update(configuration, batchMode);
                    } catch (Exception ex) {
                        // The error is logged and rethrown, which stops the forEach at the first
                        // failing configuration; later configurations of this organization are not
                        // visited.
                        log.error(
                            "Error processing configuration={} | {}",
                            configuration.getId(),
                            ex.getMessage(),
                            ex
                        );
                        throw new RuntimeException(
                            "Failed to process configuration " + configuration.getId(),
                            ex
                        );
                    }
                });
    }


    /**
     * Only ApiProxyTransportConfigurationData is edited, and only parameters whose metadata is
     * ApiProxyTransportConfigurationParameterMetadata with a key starting with "targetEndpoint.".
     * All other data is returned unchanged.
     */
    private void updateConfigurationWithEndpoint(
        TransportConfiguration configuration,
        String targetEndpointName
    ) {
        TransportConfiguration.AdditionalData additionalData = configuration
            .getDeserializedAdditionalData();

        TransportConfigurationData transportConfigurationData = additionalData
            .getTransportConfigurationData();

        if (transportConfigurationData instanceof ApiProxyTransportConfigurationData apiProxyTransportConfigurationData) {
            List<TransportConfigurationParameterData> targetEndPointProperties = apiProxyTransportConfigurationData
                .getTargetEndPointProperties();

            if (targetEndPointProperties == null || targetEndPointProperties.isEmpty()) {
                return;
            }

            for (TransportConfigurationParameterData parameterData : targetEndPointProperties) {
                Object metadataObject = parameterData
                    .getTransportConfigurationParameterMetadata();

                if (metadataObject instanceof ApiProxyTransportConfigurationParameterMetadata parameterMetadata) {
                    String existingKey = parameterMetadata.getParameterKey();

                    // Only the part after the last dot is kept. "targetEndpoint.default.timeout"
                    // with endpoint name "backend" becomes "targetEndpoint.backend.timeout", and
                    // "targetEndpoint.url" becomes "targetEndpoint.backend.url".
                    if (StringUtils.isNotBlank(existingKey) && existingKey.startsWith("targetEndpoint.")) {
                        int lastDotIndex = existingKey.lastIndexOf('.');

                        if (lastDotIndex != -1) {
                            String propertySuffix = existingKey.substring(lastDotIndex + 1);
                            String newKey = "targetEndpoint." + targetEndpointName + "." + propertySuffix;
                            // The new value goes to parameterName while parameterKey stays as it
                            // was, so running this again computes the same name from the same key.
                            parameterMetadata.setParameterName(newKey);
                        }
                    }
                }
            }
        }

    }



    /**
     * Returns null when the proxy has no linked API_TARGET_ENDPOINT, when there is not exactly one
     * live latest endpoint, or when the payload has no non-blank "name". The caller then skips the
     * configuration.
     */
    private String resolveTargetEndpointName(
        TrackedObject proxyObject,
        boolean batchMode
    ) throws IOException {
        List<String> parentIds = List.of(proxyObject.getId());
        List<TrackedObjectType> childObjectTypes = List.of(TrackedObjectType.API_TARGET_ENDPOINT);

        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks =
            trackedObjectDao.getTrackedObjectLinksByParentIdsAndChildObjectTypes(
                parentIds,
                childObjectTypes,
                batchMode
            );

        List<String> childTrackedObjectIds =
            trackedObjectToTrackedObjectLinks.stream()
                .map(TrackedObjectToTrackedObjectLink::getChildId)
                .collect(Collectors.toList());

        if (childTrackedObjectIds.isEmpty()) {
            return null;
        }

        // The linked child ids are narrowed to endpoints that are the latest version and not
        // deleted, so stale links do not count toward the one-endpoint rule.
        List<TrackedObject> apiTargetEndpoints = trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(proxyObject.getOrganizationId())
                .objectTypes(List.of(TrackedObjectType.API_TARGET_ENDPOINT))
                .trackedObjectIds(childTrackedObjectIds)
                .isLastObjects(true)
                .isDeleted(false)
                .build(),
            batchMode
        );


        // Zero or several endpoints both give null. The logged number is the count of links, not
        // of endpoints found.
        if (apiTargetEndpoints.size() != 1) {
            log.debug(
                    "Skipping proxyObject={} because it has {} API_TARGET_ENDPOINT links (expected 1).Note related to current migration",
                    proxyObject.getId(),
                    childTrackedObjectIds.size()
            );
            return null;
        }


        TrackedObject targetEndpointObject = apiTargetEndpoints.get(0);
        String payloadId = targetEndpointObject.getPayloadId();

        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(payloadId, batchMode);
        // The payload is decompressed in place before getPayload is read by the XML parser.
        blobStoreEntry.decompress();


        // Reading XML into a Map drops the root element and turns its child elements and
        // attributes into entries, so a payload with a child element name holding "backend" gives
        // "backend" under the key "name".
        Map<String, Object> endpointData = XML_OBJECT_MAPPER.readValue(
            blobStoreEntry.getPayload(),
            new TypeReference<>() {}
        );


        Object nameValue = endpointData.get("name");

        if (nameValue == null) {
            return null;
        }


        // Surrounding whitespace is trimmed so that a name padded with spaces in the XML still
        // gives a clean key segment, and an all-space name is rejected as empty.
        String endpointName = nameValue.toString().trim();

        if (endpointName.isEmpty()) {
            return null;
        }

        return endpointName;
    }
}
