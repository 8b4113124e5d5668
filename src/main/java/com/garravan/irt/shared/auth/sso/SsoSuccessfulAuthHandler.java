/*
 * Finishes a successful SSO logon. The e-mail comes from the OAuth2 user's email attribute, or
 * from the authentication's name for any other principal, and is checked against the program's
 * users. A known user gets a token issued for the username, written as a cookie, and is redirected
 * to the application root. An unknown user is redirected to the error route the failure handler
 * uses.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.shared.auth.IrtTokenService;
import com.garravan.irt.shared.auth.IrtUserDetailsService;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.stereotype.Component;

/**
 * After a logon at the identity provider, lets in only users the program knows (by e-mail) and
 * gives them the program's token, as a form logon would.
 */
@Slf4j
@Component
public class SsoSuccessfulAuthHandler implements AuthenticationSuccessHandler {

    private final IrtTokenService irtTokenService;
    private final IrtUserDetailsService irtUserDetailsService;

    public SsoSuccessfulAuthHandler(IrtTokenService irtTokenService, IrtUserDetailsService irtUserDetailsService) {
        this.irtTokenService = irtTokenService;
        this.irtUserDetailsService = irtUserDetailsService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {
        // A missing email attribute yields null, which the user service rejects, so that case also
        // ends on the error route.
        String email = authentication.getPrincipal() instanceof OAuth2User oAuth2User
            ? oAuth2User.getAttribute("email")
            : authentication.getName();
        try {
            String username = irtUserDetailsService.loadUserByUsername(email).getUsername();
            // request.isSecure() tells the token service whether this request came over HTTPS.
            irtTokenService.writeTokenCookie(response, irtTokenService.issueToken(username), request.isSecure());
            response.sendRedirect(request.getContextPath() + "/");
        } catch (UsernameNotFoundException ex) {
            log.warn("SSO logon of unknown user {} rejected", email);
            response.sendRedirect(request.getContextPath() + SsoAuthenticationFailureHandler.LOGIN_ERROR_PAGE);
        }
    }
}
