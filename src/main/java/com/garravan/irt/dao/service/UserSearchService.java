/*
 * Resolves the user of the current request from the Spring Security context and loads that user,
 * with roles, through the user DAO. Every method about the current user goes through the private
 * retrieveCurrentUserWithRoles, which first reads the login name and then loads the user by it.
 * That method throws ApplicationException when no authenticated user is present or the DAO finds
 * no user, so callers never receive null. The other public methods only pick fields from the
 * loaded User.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.daowrapper.UserDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Looks up users; "current" means the user of the request, whose login name is the e-mail.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class UserSearchService {

    private final UserDao userDao;

    public String retrieveCurrentUserEmail() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication, one not marked authenticated, and one without a name all end
        // in the same exception, because the name is the only key used for the DAO lookup below.
        if (authentication == null || !authentication.isAuthenticated() || authentication.getName() == null) {
            throw new ApplicationException("No authenticated user in the current context");
        }
        return authentication.getName();
    }

    public User retrieveCurrentUserWithRoles() {
        return retrieveCurrentUserWithRoles(false);
    }

    public AuthorizedUser retrieveCurrentUser() {
        // Only e-mail, name and organization id are copied into the AuthorizedUser, so callers of
        // this method do not get the roles.
        User user = retrieveCurrentUserWithRoles(false);
        return new AuthorizedUser(user.getEmail(), user.getName(), user.getOrganizationId());
    }

    public String retrieveCurrentUserName() {
        return retrieveCurrentUserName(false);
    }

    public String retrieveCurrentUserName(boolean batchMode) {
        return retrieveCurrentUserWithRoles(batchMode).getName();
    }

    public String retrieveOrganizationId() {
        return retrieveCurrentUserWithRoles(false).getOrganizationId();
    }

    public User getUserWithRolesByEmail(String email) {
        // Unlike the current-user methods, this returns whatever the DAO returns, with no null
        // check, and it passes false for batch mode.
        return userDao.getUserWithRolesByEmail(email, false);
    }

    /**
     * Users and OAuth clients of the organization, each as technical id (e-mail or client id)
     * and displayed name.
     */
    public List<AuthorizedUser> getUsersAndClients(String organizationId) {
        return userDao.selectUsersAndClientsByOrganizationId(organizationId, false);
    }

    /**
     * batchMode goes straight to the DAO; every public caller passes false except
     * retrieveCurrentUserName(boolean).
     */
    private User retrieveCurrentUserWithRoles(boolean batchMode) {
        String email = retrieveCurrentUserEmail();
        User user = userDao.getUserWithRolesByEmail(email, batchMode);
        if (user == null) {
            throw new ApplicationException(String.format("Cannot find user %s", email));
        }
        return user;
    }
}
