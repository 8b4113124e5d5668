/*
 * Static helper that checks whether the authentication in Spring Security's SecurityContextHolder
 * holds a given authority.
 */
package com.garravan.irt.framework.util;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public final class AuthorizationUtils {

    private AuthorizationUtils() {
    }

    public static boolean isAuthorityGranted(String authority) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // No authentication gives false; the match is exact and case-sensitive, e.g. ROLE_ADMIN
        // does not match role_admin.
        return authentication != null && authentication.getAuthorities().stream()
            .anyMatch(grantedAuthority -> authority.equals(grantedAuthority.getAuthority()));
    }
}
