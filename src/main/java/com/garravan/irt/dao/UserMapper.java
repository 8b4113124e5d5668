/*
 * MyBatis mapper for users: a user with roles by email, the users and clients of an organization,
 * a user name mapping, and changes to message monitor filter role links.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface UserMapper {

    /**
     * Each row is a Map from column name to value; with callSettersOnNulls on, null columns stay
     * in it as keys.
     */
    List<Map<String, Object>> selectSapUserNameToIrtUserName(String organizationId);

    int deleteLinkToMessageMonitorFilterRoleByRole(String role);

    int updateLinkToMessageMonitorFilterRole(String newRole, String oldRole);

    User getUserWithRolesByEmail(String email);

    List<AuthorizedUser> selectUsersAndClientsByOrganizationId(String organizationId);
}
