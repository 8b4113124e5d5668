/*
 * Creates, updates and deletes security content objects on a tenant through a RequestContext. Each
 * call also takes the TrackedObjectType, so one interface covers every kind.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

/**
 * Security material (credentials, keys, OAuth settings) of a tenant. Implemented by
 * SecurityContentObjectsService.
 */
public interface SecurityContentObjectsServiceFacade {

    SecurityContent createSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType objectType);

    SecurityContent updateSecurityContentObject(RequestContext requestContext, SecurityContentRequest securityContentRequest, TrackedObjectType objectType);

    /**
     * Delete addresses the object by name alone, not by a request object.
     */
    void deleteSecurityContentObject(RequestContext requestContext, String securityContentName, TrackedObjectType objectType);
}
