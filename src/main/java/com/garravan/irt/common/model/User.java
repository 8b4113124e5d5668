/*
 * A user account with name, email, organization and two role sets. Both sets are created empty on
 * first read, so callers can add roles directly through the getters. hasUserRole checks the typed
 * roles by their names.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"name", "email", "organizationId"})
public class User extends AbstractEntity {

    private String name;

    private String email;

    // Password hash for the on-premise login; never sent to clients.
    @JsonIgnore
    private String password;

    private String organizationId;

    // Typed roles checked by hasUserRole, apart from the filter role names below.
    private Set<UserRole> roles;

    // Roles that give access to single message monitor filters, see MessageMonitorFilter.
    private Set<String> messageMonitorFilterRoles;

    public Set<UserRole> getRoles() {
        if (roles == null) {
            roles = new HashSet<>();
        }
        return roles;
    }

    public Set<String> getMessageMonitorFilterRoles() {
        if (messageMonitorFilterRoles == null) {
            messageMonitorFilterRoles = new HashSet<>();
        }
        return messageMonitorFilterRoles;
    }

    // Compares roleName with each role's name using String.equals, so the match is exact and
    // case-sensitive; a user with no roles gets false.
    public boolean hasUserRole(String roleName) {
        return getRoles().stream().anyMatch(role -> role.getName().equals(roleName));
    }
}
