/*
 * Serves transport configurations to callers in two ways: the current configuration built by the
 * object type's service, or the configuration serialized into a blob with a transport item. The
 * stored configuration is swapped for a merge with the current one when the current one has
 * parameters or items that the stored one lacks. Both reads pick the type-specific service through
 * the locator. Both can mask password values through replacePasswordsWithStub as their last step,
 * which mutates the returned object. getStoredOrCurrentTransportConfiguration chooses between the
 * two reads depending on whether the transport item has a stored configuration id.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.RelatedObjectInfo;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reads transport configurations for the transport services: the current one of an object, or
 * the one stored with a transport item when the transport was approved.
 */
@Slf4j
@Service
public class TransportConfigurationSimpleService {

    /**
     * Replaces every non-null value of a password parameter. Null values stay null, so a caller
     * can still tell a missing value from a set one.
     */
    static final String PASSWORD_STUB = "********";

    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TransportDao transportDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final ObjectMapper jsonObjectMapper;
    /**
     * Base address of the application, read from report.url. It is used only to build links
     * appended to validation errors.
     */
    private final String serverUrl;

    public TransportConfigurationSimpleService(
        TransportConfigurationServiceLocator transportConfigurationServiceLocator,
        TransportDao transportDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TrackedObjectSearchService trackedObjectSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl
    ) {
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.transportDao = transportDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.serverUrl = serverUrl;
    }

    /**
     * The request flags are applied in a fixed order: validation errors are cleared or annotated
     * first, then related objects are filled, then passwords are masked. Masking comes last so it
     * acts on the final object.
     */
    public CurrentTransportConfiguration getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(GetCurrentTransportConfigurationRequest request) {
        boolean batchMode = false;
        String landscapeId = request.resolveLandscapeId();
        CommonTransportConfigurationService service = transportConfigurationServiceLocator.getService(request.getTrackedObjectType());
        // A null projection requests all landscape items. The CPI service, for example, then
        // collects security content for every item of the landscape.
        CurrentTransportConfiguration currentTransportConfiguration = service.getCurrentTransportConfiguration(
            landscapeId, request.getTrackedObjectId(), null, request.getOrganizationId(), batchMode);

        // Errors are dropped entirely when not requested. Links are added only when errors are
        // both checked and asked to carry links.
        if (!request.isCheckValidationErrors()) {
            currentTransportConfiguration.getValidationErrors().clear();
        } else if (request.isAddLinksToValidationErrors()) {
            // Removing a trailing slash from report.url avoids a double slash before "/#/". Each
            // error "X" then becomes "X (link)", with the link pointing at this landscape and
            // object.
            String link = String.format("%s/#/landscapes/%s/transport-configuration/%s", StringUtils.removeEnd(serverUrl, "/"), landscapeId, request.getTrackedObjectId());
            currentTransportConfiguration.getValidationErrors().replaceAll(validationError -> String.format("%s (%s)", validationError, link));
        }
        if (request.isInitRelatedObjectInfo()) {
            // Only first-level children on the object's own agent are listed, each reduced to
            // name, type and group id.
            TrackedObject trackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(request.getTrackedObjectId(), request.getOrganizationId(), batchMode);
            currentTransportConfiguration.setRelatedObjectInfoList(
                trackedObjectSearchService.getChildObjects1stLevel(trackedObject.getAgentId(), trackedObject.getId(), request.getOrganizationId(), batchMode).stream()
                    .map(child -> new RelatedObjectInfo(child.getName(), child.getObjectType(), child.getGroupId()))
                    .collect(Collectors.toList())
            );
        }
        if (request.isReplacePasswordsWithStub()) {
            replacePasswordsWithStub(service, currentTransportConfiguration);
        }
        return currentTransportConfiguration;
    }

    /**
     * The configuration stored with the item. When the object's current configuration has
     * parameters or systems the stored one lacks (for example a parameter added to the iflow
     * since), the current configuration with the stored values is returned instead.
     */
    public GetStoredTransportConfigurationResponse getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
        String transportItemId, String organizationId, boolean replacePasswordsWithStub, boolean batchMode
    ) {
        // The method fails with an ApplicationException in four cases: the item is missing, the
        // item has no stored id, the blob is missing, or the blob's JSON cannot be read.
        TransportItem transportItem = transportDao.getTransportItemByIdAndOrganizationId(transportItemId, organizationId);
        if (transportItem == null) {
            throw new ApplicationException(String.format("Cannot find TransportItem by id %s", transportItemId));
        }
        if (transportItem.getStoredTransportConfigurationId() == null) {
            throw new ApplicationException(String.format("Transport item %s has no stored transport configuration", transportItemId));
        }
        BlobStoreEntry storedEntry = blobStoreEntryDao.getByIdAndOrganizationId(transportItem.getStoredTransportConfigurationId(), organizationId, batchMode);
        if (storedEntry == null) {
            throw new ApplicationException(String.format("Couldn't find stored transport configuration by id %s", transportItem.getStoredTransportConfigurationId()));
        }
        CurrentTransportConfiguration stored;
        try {
            // The blob holds a compressed JSON CurrentTransportConfiguration, which is
            // decompressed before parsing.
            stored = jsonObjectMapper.readValue(storedEntry.getDecompressedPayload(), CurrentTransportConfiguration.class);
        } catch (IOException ex) {
            throw new ApplicationException("Cannot read stored transport configuration: " + ex.getMessage(), ex);
        }
        // The blob id is set on the stored configuration here, and on the merged one at the end of
        // the merge branch, so the result carries it either way.
        stored.setStoredTransportConfigurationId(storedEntry.getId());
        CommonTransportConfigurationService service = transportConfigurationServiceLocator.getService(transportItem.getTrackedObjectType());

        CurrentTransportConfiguration result = stored;
        boolean merged = false;
        // The landscape comes from the stored configuration, not from the transport item. A null
        // result, for example when the object is no longer its latest version, keeps the stored
        // configuration as it is.
        CurrentTransportConfiguration current = loadCurrentIfPossible(service, stored.getLandscapeId(), transportItem.getTrackedObjectId(), organizationId, batchMode);
        if (current != null && hasMoreThan(service, current, stored)) {
            // Stored parameters are indexed by name, and the first one wins if a name repeats.
            Map<String, TransportConfigurationParameterData> storedParameters = service.getTransportConfigurationParameters(stored.getTransportConfigurationData()).stream()
                .collect(Collectors.toMap(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterName(), Function.identity(), (first, second) -> first));
            for (TransportConfigurationParameterData parameter : service.getTransportConfigurationParameters(current.getTransportConfigurationData())) {
                TransportConfigurationParameterData storedParameter = storedParameters.get(parameter.getTransportConfigurationParameterMetadata().getParameterName());
                if (storedParameter != null) {
                    // For names present in both, the stored metadata replaces the current metadata
                    // on the current parameter.
                    parameter.setTransportConfigurationParameterMetadata(storedParameter.getTransportConfigurationParameterMetadata());
                    storedParameter.getLandscapeItemIdToValue().forEach((landscapeItemId, value) -> {
                        // Only non-null stored values overwrite. For example, if current has {A:
                        // "1", B: "2"} and stored has {A: "9", B: null}, the result is {A: "9", B:
                        // "2"}. Parameters that exist only in current keep their current values.
                        if (value != null) {
                            parameter.getLandscapeItemIdToValue().put(landscapeItemId, value);
                        }
                    });
                }
            }
            current.setStoredTransportConfigurationId(storedEntry.getId());
            result = current;
            merged = true;
        }
        // Masking applies to whichever configuration is returned, merged or not.
        if (replacePasswordsWithStub) {
            replacePasswordsWithStub(service, result);
        }
        // The flag tells the caller whether the current configuration replaced the stored one.
        return new GetStoredTransportConfigurationResponse(result, merged);
    }

    /**
     * The configuration approved with the transport when one was stored with the source item,
     * otherwise the current configuration of the object for the source and target items.
     */
    public CurrentTransportConfiguration getStoredOrCurrentTransportConfiguration(
        TrackedObject sourceTrackedObject,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportConfigurationDataType transportConfigurationDataType
    ) {
        boolean batchMode = false;
        String organizationId = sourceTrackedObject.getOrganizationId();
        // A stored configuration always takes precedence, and it is returned unmasked.
        if (StringUtils.isNotBlank(sourceTransportItem.getStoredTransportConfigurationId())) {
            return getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                sourceTransportItem.getId(), organizationId, false, batchMode).getCurrentTransportConfiguration();
        }
        TrackedObjectType objectType = sourceTrackedObject.getObjectType();
        // The object's type must have a service, and the requested data type must convert to an
        // object type. Otherwise the call fails with the object's name.
        if (!transportConfigurationServiceLocator.isSupported(objectType)
            || TransportConfigurationDataType.toTrackedObjectType(transportConfigurationDataType) == null) {
            throw new ApplicationException(String.format("%s has no %s transport configuration", sourceTrackedObject.getName(), transportConfigurationDataType));
        }
        // The build is limited to the source and target items, in that order.
        return transportConfigurationServiceLocator.getService(objectType).getCurrentTransportConfiguration(
            sourceLandscapeItem.getLandscapeId(),
            sourceTrackedObject.getId(),
            List.of(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
            organizationId,
            batchMode
        );
    }

    /**
     * The current configuration exists only for the latest version of an object.
     */
    private CurrentTransportConfiguration loadCurrentIfPossible(
        CommonTransportConfigurationService service, String landscapeId, String trackedObjectId, String organizationId, boolean batchMode
    ) {
        // Only IllegalArgumentException is turned into null. Any other failure of the service
        // propagates to the caller.
        try {
            return service.getCurrentTransportConfiguration(landscapeId, trackedObjectId, null, organizationId, batchMode);
        } catch (IllegalArgumentException ex) {
            log.debug("Current transport configuration of {} is not available: {}", trackedObjectId, ex.getMessage());
            return null;
        }
    }

    /**
     * True when any current parameter is missing from stored by name, or has item keys the stored
     * one lacks. For example, current "timeout" with items {A, B} against stored "timeout" with
     * {A} gives true. Items present only in stored do not count.
     */
    private boolean hasMoreThan(CommonTransportConfigurationService service, CurrentTransportConfiguration current, CurrentTransportConfiguration stored) {
        Map<String, TransportConfigurationParameterData> storedParameters = service.getTransportConfigurationParameters(stored.getTransportConfigurationData()).stream()
            .collect(Collectors.toMap(parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterName(), Function.identity(), (first, second) -> first));
        return service.getTransportConfigurationParameters(current.getTransportConfigurationData()).stream().anyMatch(parameter -> {
            TransportConfigurationParameterData storedParameter = storedParameters.get(parameter.getTransportConfigurationParameterMetadata().getParameterName());
            return storedParameter == null || !storedParameter.getLandscapeItemIdToValue().keySet().containsAll(parameter.getLandscapeItemIdToValue().keySet());
        });
    }

    /**
     * Does nothing when there is no data. Only parameters whose metadata is
     * ProChannelTransportConfigurationParameterMetadata marked as password are masked.
     */
    private void replacePasswordsWithStub(CommonTransportConfigurationService service, CurrentTransportConfiguration currentTransportConfiguration) {
        if (currentTransportConfiguration.getTransportConfigurationData() == null) {
            return;
        }
        for (TransportConfigurationParameterData parameter : service.getTransportConfigurationParameters(currentTransportConfiguration.getTransportConfigurationData())) {
            if (parameter.getTransportConfigurationParameterMetadata() instanceof ProChannelTransportConfigurationParameterMetadata metadata && metadata.isPassword()) {
                parameter.getLandscapeItemIdToValue().replaceAll((landscapeItemId, value) -> Objects.isNull(value) ? null : PASSWORD_STUB);
            }
        }
    }
}
