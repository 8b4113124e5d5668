/*
 * MyBatis mapper that inserts audit entries and the links tying entities to them; both calls
 * return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.audit.EntityToAuditEntryLink;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditEntryMapper {

    int insert(AuditEntry auditEntry);

    int insertEntityToAuditEntryLink(EntityToAuditEntryLink entityToAuditEntryLink);
}
