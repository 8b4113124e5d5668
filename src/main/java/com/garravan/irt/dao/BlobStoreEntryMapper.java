/*
 * MyBatis mapper for blob store entries, offering bulk delete, lookups by id, insert, update,
 * payload search by criteria, and a size sum per entry type and organization.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BlobStoreEntryMapper {

    int deleteByIds(List<String> ids);

    BlobStoreEntry getById(String id);

    BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId);

    /**
     * The boxed Long can come back null when the SQL sum covers no rows.
     */
    Long getPayloadsSizeSum(String entryType, String organizationId);

    int insert(BlobStoreEntry blobStoreEntry);

    int update(BlobStoreEntry blobStoreEntry);

    List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria);
}
