package com.garravan.irt.config;

import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The authentication filters run inside the security filter chain only; Spring Boot would
 * otherwise register these filter beans a second time in the servlet container.
 */
@Configuration
public class AuthFiltersRegistrationConfig {

    /**
     * Disabling the registration keeps the filter as a bean for the security chain but stops the
     * servlet container from also running it on every request.
     */
    @Bean
    public FilterRegistrationBean<TokenAuthenticationFilter> tokenAuthenticationFilterRegistration(TokenAuthenticationFilter filter) {
        FilterRegistrationBean<TokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }

    /**
     * The same rule applies to the JWT filter; without this bean it would run once in the
     * container and again in the chain.
     */
    @Bean
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilterRegistration(JwtAuthenticationFilter filter) {
        FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }
}
