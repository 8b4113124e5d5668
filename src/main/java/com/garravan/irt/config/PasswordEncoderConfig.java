package com.garravan.irt.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Passwords of the program's users are stored as BCrypt hashes; the form logon checks against
 * them.
 */
@Configuration
public class PasswordEncoderConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Each hash gets its own random salt, so equal passwords store different values. Switching
        // the encoder would make existing hashes fail the form logon check.
        return new BCryptPasswordEncoder();
    }
}
