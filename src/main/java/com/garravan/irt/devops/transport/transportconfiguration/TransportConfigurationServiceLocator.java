/*
 * Indexes the transport configuration services by the tracked object types they declare, and hands
 * out the matching one. The constructor receives the CommonTransportConfigurationService beans and
 * registers each one under every type its relatedObjectTypes returns. getService and isSupported
 * only read that map afterwards. saveTransportConfiguration picks the service from the data's own
 * type through objectTypeOf, so its caller needs no tracked object type.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.TransportConfigurationData;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Finds the transport configuration service of an object type.
 */
@Service
public class TransportConfigurationServiceLocator {

    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final Map<TrackedObjectType, CommonTransportConfigurationService> objectTypeToService = new EnumMap<>(TrackedObjectType.class);

    /**
     * If two services declare the same object type, the one later in the injected list overwrites
     * the earlier one.
     */
    public TransportConfigurationServiceLocator(List<CommonTransportConfigurationService> transportConfigurationServices) {
        for (CommonTransportConfigurationService service : transportConfigurationServices) {
            service.relatedObjectTypes().forEach(objectType -> objectTypeToService.put(objectType, service));
        }
    }

    /**
     * Throws instead of returning null. Callers that want to skip unsupported types check
     * isSupported first, as the migration service does.
     */
    public CommonTransportConfigurationService getService(TrackedObjectType objectType) {
        CommonTransportConfigurationService service = objectTypeToService.get(objectType);
        if (service == null) {
            throw new ApplicationException(String.format("Transport configuration is not supported for %s", objectType));
        }
        return service;
    }

    public boolean isSupported(TrackedObjectType objectType) {
        return objectTypeToService.containsKey(objectType);
    }

    @SuppressWarnings("java:S107")
    public void saveTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        TransportConfigurationData transportConfigurationData,
        String comment,
        boolean skipValidation,
        boolean encryptSecretParameters,
        String organizationId,
        String currentUserName
    ) {
        // The service is chosen by the type of the configuration data rather than by the tracked
        // object, and all other arguments are passed through unchanged.
        getService(objectTypeOf(transportConfigurationData.getType())).saveTransportConfiguration(landscapeId, trackedObjectId, transportConfigurationData, comment, skipValidation, encryptSecretParameters, organizationId, currentUserName);
    }

    /**
     * Maps each of the four data types to one object type. A type with no registered service still
     * fails later, in getService.
     */
    private static TrackedObjectType objectTypeOf(TransportConfigurationDataType dataType) {
        return switch (dataType) {
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.CPI_IFLOW;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.API_PROXY;
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.CHANNEL;
            case PRO_ICO_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.ICO;
        };
    }
}
