/*
 * Checks an API proxy's target endpoint properties and returns one error per property and target
 * system that has no value. It never throws for missing values, so the caller decides what to do
 * with the returned list.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Every target endpoint property of a proxy needs a value for each target system, unless it
 * inherits the source value.
 */
@Component
public class ApiProxyTransportConfigurationValidator {

    /**
     * Returns an empty list when there are no properties. For example, two properties and three
     * target items, with one property missing two values, give two errors. Only a null value
     * counts as missing, so an empty string passes. Items that are not target items are never
     * checked.
     */
    public List<TransportConfigurationValidationError> validate(ApiProxyTransportConfigurationData data, Landscape landscape, TrackedObject apiProxy) {
        List<TransportConfigurationValidationError> errors = new ArrayList<>();
        if (CollectionUtils.isEmpty(data.getTargetEndPointProperties())) {
            return errors;
        }
        for (TransportConfigurationParameterData property : data.getTargetEndPointProperties()) {
            if (property.getTransportConfigurationParameterMetadata().isInheritFromSource()) {
                continue;
            }
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                if (property.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) == null) {
                    String name = property.getTransportConfigurationParameterMetadata().getParameterName();
                    errors.add(new TransportConfigurationValidationError(
                        name,
                        String.format("Property %s of %s %s has no value for system %s", name, apiProxy.getObjectType().getTitle(), apiProxy.getName(),
                            targetLandscapeItem.getSystemDescription())
                    ));
                }
            }
        }
        return errors;
    }
}
