/*
 * Stores and reads blob store entries and their payloads. Most operations come both as a form that
 * takes batchMode and as one that reads the mode from isBatchContext(). Deletes by id go through
 * the inherited string-collection helper, while the other calls go straight to the chosen mapper.
 * getDecompressedEntry builds on the organization-scoped lookup and calls decompress() on the
 * loaded entry before returning it.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class BlobStoreEntryDao extends AbstractDao<BlobStoreEntryMapper> {

    public BlobStoreEntryDao(BlobStoreEntryMapper blobStoreEntryMapper, @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper, SqlSessionFactory sqlSessionFactory) {
        super(blobStoreEntryMapper, batchBlobStoreEntryMapper, sqlSessionFactory);
    }

    public int deleteByIds(List<String> ids) {
        return deleteByIds(ids, isBatchContext());
    }

    /**
     * The mapper is fixed when the method reference is built, before the helper sees the ids. The
     * helper's int result is returned as the count.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public BlobStoreEntry getById(String id) {
        return getById(id, isBatchContext());
    }

    public BlobStoreEntry getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId) {
        return getByIdAndOrganizationId(id, organizationId, isBatchContext());
    }

    public BlobStoreEntry getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The result is a boxed Long passed on unchanged, so a null from the mapper reaches the
     * caller.
     */
    public Long getPayloadsSizeSum(String entryType, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getPayloadsSizeSum(entryType, organizationId);
    }

    public int insert(BlobStoreEntry blobStoreEntry) {
        return insert(blobStoreEntry, isBatchContext());
    }

    public int insert(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(blobStoreEntry);
    }

    public int update(BlobStoreEntry blobStoreEntry) {
        return update(blobStoreEntry, isBatchContext());
    }

    public int update(BlobStoreEntry blobStoreEntry, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(blobStoreEntry);
    }

    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria) {
        return searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, isBatchContext());
    }

    /**
     * Returns the mapper's list unchanged. The one-argument form differs only in taking the mode
     * from isBatchContext().
     */
    public List<BlobStoreEntry> searchWithPayloadsByCriteria(BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria);
    }

    /**
     * Looks the entry up by id within the organization, then calls decompress() on it before
     * returning it. A lookup that returns null yields null, and no decompression is attempted.
     */
    public BlobStoreEntry getDecompressedEntry(String id, String organizationId) {
        // Calls the two-argument overload, so the mode comes from isBatchContext().
        BlobStoreEntry blobStoreEntry = getByIdAndOrganizationId(id, organizationId);
        if (blobStoreEntry != null) {
            try {
                blobStoreEntry.decompress();
            } catch (IOException ex) {
                // Wraps the checked IOException so callers need not declare it. The message names
                // the entry id and keeps the original exception as the cause.
                throw new UncheckedIOException(String.format("Cannot decompress blob store entry %s", id), ex);
            }
        }
        return blobStoreEntry;
    }
}
