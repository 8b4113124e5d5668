/*
 * Deletes B2B migration items in bulk for a list of integration objects and logs the deleted row
 * count at debug level.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class B2BMigrationItemDeletionService {

    private final B2BMigrationItemDao b2BMigrationItemDao;

    /**
     * Removes the migration items that point to any of the integration objects, as iflow or as
     * B2B scenario.
     */
    public void deleteByIntegrationObjectIds(List<String> integrationObjectIds, String organizationId, boolean batchMode) {
        // A null or empty list returns without calling the DAO.
        if (CollectionUtils.isEmpty(integrationObjectIds)) {
            return;
        }
        // The count is the number of deleted items, which can differ from the number of ids; e.g.
        // 5 items for 2 objects.
        int deleted = b2BMigrationItemDao.deleteByIntegrationObjectIds(integrationObjectIds, organizationId, batchMode);
        log.debug("Deleted {} B2B migration items of {} integration objects", deleted, integrationObjectIds.size());
    }
}
