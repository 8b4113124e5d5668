/*
 * MyBatis mapper for external configuration store entries, offering insert, update, bulk delete by
 * ids and criteria search; the write methods return affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalConfigurationStoreEntrySearchCriteria;
import com.garravan.irt.common.model.ExternalConfigurationStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalConfigurationStoreEntryMapper {

    int deleteByIds(List<String> ids);

    int insert(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    int update(ExternalConfigurationStoreEntry externalConfigurationStoreEntry);

    List<ExternalConfigurationStoreEntry> searchByCriteria(ExternalConfigurationStoreEntrySearchCriteria externalConfigurationStoreEntrySearchCriteria);
}
