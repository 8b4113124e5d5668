/*
 * Reads users through a UserMapper that the base AbstractDao picks from the batchMode flag. It
 * also turns one raw name-mapping query into a Java map.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class UserDao extends AbstractDao<UserMapper> {

    public UserDao(UserMapper userMapper, @Qualifier("batchUserMapper") UserMapper batchUserMapper, SqlSessionFactory sqlSessionFactory) {
        super(userMapper, batchUserMapper, sqlSessionFactory);
    }

    public User getUserWithRolesByEmail(String email, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getUserWithRolesByEmail(email);
    }

    public List<AuthorizedUser> selectUsersAndClientsByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectUsersAndClientsByOrganizationId(organizationId);
    }

    /**
     * Maps each SAP user name known in the organization to the name of its tool user.
     */
    public Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean batchMode) {
        Map<String, String> sapUserNameToIrtUserName = new HashMap<>();
        // Each row arrives as a map keyed by column name. A later row with the same
        // "sap_user_name" value overwrites the earlier one, and no rows give an empty map.
        for (Map<String, Object> row : getMapperWithCurrentContext(batchMode).selectSapUserNameToIrtUserName(organizationId)) {
            // The casts throw ClassCastException if either column comes back as a non-String
            // value. A missing column key yields null, which HashMap accepts as a key or a value.
            sapUserNameToIrtUserName.put((String) row.get("sap_user_name"), (String) row.get("irt_user_name"));
        }
        return sapUserNameToIrtUserName;
    }
}
