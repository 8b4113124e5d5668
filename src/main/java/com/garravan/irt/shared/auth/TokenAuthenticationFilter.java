/*
 * Reads the program's own token from the request, resolves it to an e-mail through IrtTokenService
 * and, when that user is known, stores an authentication with the user's program roles in the
 * security context. The filter acts only while nothing has authenticated the request yet, so it
 * never replaces an existing authentication. An unknown user is only logged at debug level. Unlike
 * the JWT filter, it sends no error and always lets the chain continue.
 */
package com.garravan.irt.shared.auth;

import java.io.IOException;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates a request that carries a token issued by the program at logon. A request
 * without a valid token passes on unauthenticated, so other mechanisms may still authenticate it.
 */
@Slf4j
@Component
public class TokenAuthenticationFilter extends OncePerRequestFilter {

    private final IrtTokenService irtTokenService;
    private final IrtUserDetailsService irtUserDetailsService;

    public TokenAuthenticationFilter(IrtTokenService irtTokenService, IrtUserDetailsService irtUserDetailsService) {
        this.irtTokenService = irtTokenService;
        this.irtUserDetailsService = irtUserDetailsService;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
        throws ServletException, IOException {
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            // When the token service yields null, nothing is set and the request continues
            // unauthenticated.
            String email = irtTokenService.resolveEmail(irtTokenService.extractToken(request));
            if (email != null) {
                try {
                    UserDetails userDetails = irtUserDetailsService.loadUserByUsername(email);
                    UsernamePasswordAuthenticationToken authentication =
                        UsernamePasswordAuthenticationToken.authenticated(userDetails.getUsername(), null, userDetails.getAuthorities());
                    // The details record the caller's remote address and session id taken from the
                    // request.
                    authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                    SecurityContextHolder.getContext().setAuthentication(authentication);
                } catch (UsernameNotFoundException ex) {
                    log.debug("Token of unknown user {} rejected", email);
                }
            }
        }
        filterChain.doFilter(request, response);
    }
}
