package com.garravan.irt.config;

import com.garravan.irt.config.security.OnPremiseWebSecurityConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

/**
 * OnPremiseWebSecurityConfig carries no stereotype of its own, so scanning does not pick it up;
 * it is the only web security of this installation and is loaded here. The controllers guard
 * their endpoints with @Secured, which needs method security switched on.
 */
@Configuration
@EnableMethodSecurity(securedEnabled = true)
@Import(OnPremiseWebSecurityConfig.class)
public class WebSecurityConfig {
}
