/*
 * Checks that the object type is one of three security material types, logs the action and passes
 * the request to a SecurityContentClient. The client is built once from the Cloud Integration HTTP
 * clients factory. The type only guards the call and is not passed to the client, so the same
 * client method runs for all three types. A type outside the list throws ApplicationException
 * before any request is made.
 */
package com.garravan.irt.service;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.SecurityContentClient;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Creates, updates and deletes security material (user credentials, OAuth2 client credentials,
 * secure parameters) on a Cloud Integration tenant.
 */
@Slf4j
@Service
public class SecurityContentObjectsService implements SecurityContentObjectsServiceFacade {

    /**
     * validateObjectType accepts exactly the types in this immutable list.
     */
    private static final List<TrackedObjectType> SUPPORTED_TYPES = List.of(
        TrackedObjectType.USER_CREDENTIALS,
        TrackedObjectType.OAUTH2_CLIENT_CREDENTIALS,
        TrackedObjectType.SECURE_PARAMETER
    );

    private final SecurityContentClient securityContentClient;

    public SecurityContentObjectsService(@Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory) {
        // A single client is used for the whole life of the service and shares the factory's
        // connection settings.
        this.securityContentClient = new SecurityContentClient(httpClientsFactory);
    }

    public SecurityContent createSecurityContentObject(RequestContext requestContext, SecurityContentRequest request, TrackedObjectType objectType) {
        validateObjectType(objectType);
        log.debug("#createSecurityContentObject: {} {}", objectType, request.getName());
        return securityContentClient.createSecurityContent(requestContext, request);
    }

    public SecurityContent updateSecurityContentObject(RequestContext requestContext, SecurityContentRequest request, TrackedObjectType objectType) {
        validateObjectType(objectType);
        log.debug("#updateSecurityContentObject: {} {}", objectType, request.getName());
        return securityContentClient.updateSecurityContent(requestContext, request);
    }

    /**
     * Deletion goes by name alone; the type is checked but not sent to the client.
     */
    public void deleteSecurityContentObject(RequestContext requestContext, String name, TrackedObjectType objectType) {
        validateObjectType(objectType);
        log.debug("#deleteSecurityContentObject: {} {}", objectType, name);
        securityContentClient.deleteSecurityContent(requestContext, name);
    }

    /**
     * A null type ends in a NullPointerException from List.of's contains rather than in the
     * ApplicationException.
     */
    private static void validateObjectType(TrackedObjectType objectType) {
        if (!SUPPORTED_TYPES.contains(objectType)) {
            throw new ApplicationException(String.format("%s is not a security content type", objectType));
        }
    }
}
