package com.garravan.irt.shared.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.security.oauth2.server.resource.web.BearerTokenResolver;

/**
 * Hands only JWTs to the resource server; the program's own tokens (two parts, not three) are
 * left to {@link TokenAuthenticationFilter}.
 */
public class CustomBearerTokenResolver implements BearerTokenResolver {

    @Override
    public String resolve(HttpServletRequest request) {
        String authorization = request.getHeader(HttpHeaders.AUTHORIZATION);
        // With no header or another scheme, there is no token for the resource server.
        if (!StringUtils.startsWithIgnoreCase(authorization, "Bearer ")) {
            return null;
        }
        String token = authorization.substring("Bearer ".length()).trim();
        // A JWT has three dot-separated parts. Returning null for anything else lets two-part
        // program tokens pass by without failing JWT validation.
        return StringUtils.countMatches(token, '.') == 2 ? token : null;
    }
}
