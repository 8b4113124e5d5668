/*
 * Handles a failed SSO logon by logging the exception message at warn level and redirecting the
 * browser to the client-side login route with error=sso, under the application's context path; the
 * success handler sends unknown users to the same route.
 */
package com.garravan.irt.shared.auth.sso;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SsoAuthenticationFailureHandler implements AuthenticationFailureHandler {

    static final String LOGIN_ERROR_PAGE = "/#/login?error=sso";

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException {
        log.warn("SSO logon failed: {}", exception.getMessage());
        response.sendRedirect(request.getContextPath() + LOGIN_ERROR_PAGE);
    }
}
