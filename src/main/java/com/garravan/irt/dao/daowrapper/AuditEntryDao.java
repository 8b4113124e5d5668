/*
 * Writes audit entries, and the links that tie an entity to an audit entry, each through the
 * regular or batch mapper named by the caller's batchMode flag. Both methods return the mapper's
 * int and have no overload that reads the mode from the context.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;
import com.garravan.irt.dao.AuditEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AuditEntryDao extends AbstractDao<AuditEntryMapper> {

    public AuditEntryDao(AuditEntryMapper auditEntryMapper, @Qualifier("batchAuditEntryMapper") AuditEntryMapper batchAuditEntryMapper, SqlSessionFactory sqlSessionFactory) {
        super(auditEntryMapper, batchAuditEntryMapper, sqlSessionFactory);
    }

    public int insert(AuditEntry auditEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(auditEntry);
    }

    /**
     * Inserts only the link row. The audit entry it refers to is written by insert, and nothing in
     * this class orders the two calls.
     */
    public int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertEntityToAuditEntryLink(entityToAuditEntryLink);
    }
}
