/*
 * Manages migration templates per organization through a MigrationTemplateMapper. The two reads
 * use the no-argument getMapperWithCurrentContext. The delete, insert and update require the
 * caller to pass batchMode, which goes to the flag-taking variant.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.MigrationTemplate;
import com.garravan.irt.dao.MigrationTemplateMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MigrationTemplateDao extends AbstractDao<MigrationTemplateMapper> {

    public MigrationTemplateDao(MigrationTemplateMapper migrationTemplateMapper, @Qualifier("batchMigrationTemplateMapper") MigrationTemplateMapper batchMigrationTemplateMapper, SqlSessionFactory sqlSessionFactory) {
        super(migrationTemplateMapper, batchMigrationTemplateMapper, sqlSessionFactory);
    }

    /**
     * A template is looked up by its id together with the organization id, so an id alone does not
     * reach it.
     */
    public MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Lists all the templates the mapper returns for the organization.
     */
    public List<MigrationTemplate> selectMigrationTemplates(String organizationId) {
        return getMapperWithCurrentContext().selectMigrationTemplates(organizationId);
    }

    /**
     * Deletion also needs the organization id; the int result is the mapper's own, passed back
     * unchanged.
     */
    public int deleteByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByIdAndOrganizationId(id, organizationId);
    }

    public int insert(MigrationTemplate migrationTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(migrationTemplate);
    }

    public int update(MigrationTemplate migrationTemplate, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(migrationTemplate);
    }
}
