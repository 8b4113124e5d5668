package com.garravan.irt.shared.auth;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * Ends a form logon (/login with e-mail and password): the sessions are stateless, so the user
 * gets a signed token as cookie and in the body instead of a session.
 */
@Component("customAuthenticationSuccessHandler")
public class FormLogonSuccessHandler extends SavedRequestAwareAuthenticationSuccessHandler {

    private final IrtTokenService irtTokenService;

    public FormLogonSuccessHandler(IrtTokenService irtTokenService) {
        this.irtTokenService = irtTokenService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {
        // The name is the e-mail, because users are loaded by e-mail.
        String token = irtTokenService.issueToken(authentication.getName());
        // The cookie is marked Secure only when the logon came over HTTPS, so plain-HTTP setups
        // still receive it.
        irtTokenService.writeTokenCookie(response, token, request.isSecure());
        // Unlike the parent class, this does not redirect to a saved request: the client reads the
        // token from the JSON body.
        response.setStatus(HttpStatus.OK.value());
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        response.getWriter().write("{\"token\":\"" + token + "\"}");
    }
}
