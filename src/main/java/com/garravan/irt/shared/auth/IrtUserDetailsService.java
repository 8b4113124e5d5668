/*
 * Loads a user of the program by e-mail for Spring Security and turns each of the user's roles
 * into an authority named ROLE_ plus the role name. A blank or unknown e-mail ends in
 * UsernameNotFoundException, which the two authentication filters and the SSO success handler
 * catch.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.UserRole;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * The program's own users, found by e-mail; their roles become ROLE_ authorities.
 */
@Service
@RequiredArgsConstructor
public class IrtUserDetailsService implements UserDetailsService {

    private final UserSearchService userSearchService;

    @Override
    public UserDetails loadUserByUsername(String email) {
        // A null or blank e-mail skips the lookup and falls into the not-found branch below.
        User user = StringUtils.isNotBlank(email) ? userSearchService.getUserWithRolesByEmail(email) : null;
        if (user == null) {
            throw new UsernameNotFoundException("Unknown user " + email);
        }
        // Example: a role named ADMIN becomes the authority ROLE_ADMIN; a user without roles gets
        // an empty authority list.
        List<SimpleGrantedAuthority> authorities = user.getRoles().stream()
            .map(UserRole::getName)
            .map(roleName -> new SimpleGrantedAuthority("ROLE_" + roleName))
            .toList();
        // Spring's user builder does not accept a null password, so a missing one becomes an empty
        // string.
        return org.springframework.security.core.userdetails.User.withUsername(email)
            .password(StringUtils.defaultString(user.getPassword()))
            .authorities(authorities)
            .build();
    }
}
