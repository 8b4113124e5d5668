/*
 * Deletes credentials by id list through the inherited int-returning collection helper, with the
 * mode chosen by the caller. Loads a single credential by id through the no-argument mapper
 * lookup, so only the delete lets the caller pick the mode.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.Credential;
import com.garravan.irt.dao.CredentialMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CredentialDao extends AbstractDao<CredentialMapper> {

    public CredentialDao(CredentialMapper credentialMapper, @Qualifier("batchCredentialMapper") CredentialMapper batchCredentialMapper, SqlSessionFactory sqlSessionFactory) {
        super(credentialMapper, batchCredentialMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public Credential selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }
}
