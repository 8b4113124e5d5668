/*
 * MyBatis mapper for migration templates. The single read and the delete take an organization id
 * next to the template id, and a list select is keyed by organization id alone.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.MigrationTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MigrationTemplateMapper {

    MigrationTemplate selectByIdAndOrganizationId(String id, String organizationId);

    List<MigrationTemplate> selectMigrationTemplates(String organizationId);

    int deleteByIdAndOrganizationId(String id, String organizationId);

    int insert(MigrationTemplate migrationTemplate);

    int update(MigrationTemplate migrationTemplate);
}
