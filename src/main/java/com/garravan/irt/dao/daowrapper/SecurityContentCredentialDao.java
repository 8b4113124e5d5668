/*
 * Inserts security content credentials and reads them back through a
 * SecurityContentCredentialMapper. None of the three methods takes a batchMode flag; each goes
 * through the inherited no-argument getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.dao.SecurityContentCredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class SecurityContentCredentialDao extends AbstractDao<SecurityContentCredentialMapper> {

    public SecurityContentCredentialDao(SecurityContentCredentialMapper securityContentCredentialMapper, @Qualifier("batchSecurityContentCredentialMapper") SecurityContentCredentialMapper batchSecurityContentCredentialMapper, SqlSessionFactory sqlSessionFactory) {
        super(securityContentCredentialMapper, batchSecurityContentCredentialMapper, sqlSessionFactory);
    }

    public int insert(SecurityContentCredential securityContentCredential) {
        return getMapperWithCurrentContext().insert(securityContentCredential);
    }

    /**
     * Looks up a credential by its own id, returning a single object.
     */
    public SecurityContentCredential selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    /**
     * The second lookup key is the id of the tracked object, and it again yields a single
     * credential rather than a list.
     */
    public SecurityContentCredential selectByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().selectByTrackedObjectId(trackedObjectId);
    }
}
