/*
 * Returns an organization's web application id from its stored property, and creates a random UUID
 * and saves it when the property is missing or its value is blank. The read and the write run
 * under one lock, so two concurrent calls through this instance cannot each create a different id.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The id is an organization setting, made once and kept, so that the agent components keep
 * knowing this application across restarts.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class WebApplicationIdService implements WebApplicationIdSupplier {

    static final String WEB_APPLICATION_ID_PROPERTY = "webApplicationId";

    private final PropertyDao propertyDao;

    @Override
    public synchronized String getWebApplicationId(String organizationId, boolean batchMode) {
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, WEB_APPLICATION_ID_PROPERTY, batchMode);
        if (property != null && StringUtils.isNotBlank(property.getValue())) {
            return property.getValue();
        }
        // Reached only when the property is missing or holds a blank value such as an empty
        // string. The new id is written and then returned at once, without reading it back.
        String webApplicationId = UUID.randomUUID().toString();
        if (property == null) {
            propertyDao.insert(new Property(organizationId, WEB_APPLICATION_ID_PROPERTY, webApplicationId), batchMode);
        } else {
            property.setValue(webApplicationId);
            propertyDao.update(property, batchMode);
        }
        log.info("Web application id {} created for organization {}", webApplicationId, organizationId);
        return webApplicationId;
    }
}
