/*
 * Builds OAuth2 authorization requests for SSO logon under its own base path by delegating to
 * Spring's default resolver. The delegate, and with it the client registration repository, is
 * obtained at the first resolve call rather than at construction. This lets the bean be created
 * when no registration repository exists. Both resolve variants go through the same delegate.
 */
package com.garravan.irt.shared.auth.sso;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Component;

/**
 * Starts SSO logons under /oauth/authorization/{registrationId}, a path open to anonymous users.
 * The client registrations are looked up only when SSO is used, so an installation without SSO
 * needs none.
 */
@Component
public class CustomOAuthRequestResolver implements OAuth2AuthorizationRequestResolver {

    static final String AUTHORIZATION_REQUEST_BASE_URI = "/oauth/authorization";

    private final ObjectProvider<ClientRegistrationRepository> clientRegistrationRepositoryProvider;
    /**
     * Volatile so that a delegate built on one request thread is fully seen by the others; it
     * stays null until the first resolve.
     */
    private volatile OAuth2AuthorizationRequestResolver delegate;

    public CustomOAuthRequestResolver(ObjectProvider<ClientRegistrationRepository> clientRegistrationRepositoryProvider) {
        this.clientRegistrationRepositoryProvider = clientRegistrationRepositoryProvider;
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        return getDelegate().resolve(request);
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return getDelegate().resolve(request, clientRegistrationId);
    }

    private OAuth2AuthorizationRequestResolver getDelegate() {
        if (delegate == null) {
            // ObjectProvider.getObject fails when no ClientRegistrationRepository bean exists, so
            // that failure can only surface once an SSO logon is actually started.
            delegate = new DefaultOAuth2AuthorizationRequestResolver(
                clientRegistrationRepositoryProvider.getObject(),
                AUTHORIZATION_REQUEST_BASE_URI
            );
        }
        return delegate;
    }
}
