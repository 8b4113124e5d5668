/*
 * Runs after a bearer JWT has been verified and swaps its JwtAuthenticationToken for an
 * authentication of the program's own user, so the user's program roles become the authorities
 * instead of anything from the token. The user is found by the token's email claim, or by
 * user_name when email is blank. When that user is unknown, the security context is cleared and
 * the response is a 401 without calling the rest of the chain. Requests with any other kind of
 * authentication, or with none, pass through unchanged.
 */
package com.garravan.irt.shared.auth;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * In BTP mode, runs after the JWT was verified: the token's user must be one of the program's
 * users, whose roles then apply.
 */
@Slf4j
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    private final IrtUserDetailsService irtUserDetailsService;

    public JwtAuthenticationFilter(IrtUserDetailsService irtUserDetailsService) {
        this.irtUserDetailsService = irtUserDetailsService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication instanceof JwtAuthenticationToken jwtAuthentication) {
            String email = resolveEmail(jwtAuthentication.getToken());
            try {
                UserDetails userDetails = irtUserDetailsService.loadUserByUsername(email);
                // Credentials stay null because the verified JWT was the proof; the principal is
                // the e-mail as handed to the user service.
                SecurityContextHolder.getContext().setAuthentication(
                    UsernamePasswordAuthenticationToken.authenticated(userDetails.getUsername(), null, userDetails.getAuthorities())
                );
            } catch (UsernameNotFoundException ex) {
                log.debug("JWT of unknown user {} rejected", email);
                // The context is cleared before the error is sent so the JWT authentication is not
                // left in place for this request.
                SecurityContextHolder.clearContext();
                response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase());
                return;
            }
        }
        filterChain.doFilter(request, response);
    }

    private static String resolveEmail(Jwt jwt) {
        String email = jwt.getClaimAsString("email");
        // A null or blank email claim falls back to user_name, which may itself be null; that null
        // then reaches the user service and is rejected as an unknown user.
        return StringUtils.isNotBlank(email) ? email : jwt.getClaimAsString("user_name");
    }
}
