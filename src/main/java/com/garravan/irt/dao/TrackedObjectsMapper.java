/*
 * MyBatis mapper for tracked objects, parent to child links between them, and unique keys looked
 * up by agent id, external id and swc id. Objects are read singly, by criteria, by page with a
 * separate count, or as short info and projection rows. Links are read by parent or child ids,
 * optionally narrowed by object types, and removed by either side, by one pair or by a set of link
 * objects. Writes return row counts, except the three unique key methods, which return nothing.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectsMapper {

    TrackedObject getById(String id);

    TrackedObject getByIdAndOrganizationId(String id, String organizationId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    /**
     * A separate statement from searchByCriteria that takes the same criteria type; the caller
     * picks which one runs.
     */
    List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria);

    List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria criteria);

    /**
     * Takes the same criteria object as getObjectsOnPage, so a page and its total come from one
     * filter; a null count makes MyBatis throw because the return is a primitive int.
     */
    int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria criteria);

    TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String agentId, String externalId, String swcId);

    /**
     * With a void return MyBatis gives no row count back, so the caller cannot tell from the
     * result whether a row was written.
     */
    void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> childObjectTypes);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds, List<TrackedObjectType> parentObjectTypes);

    List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> trackedObjectIds, List<TrackedObjectType> childObjectTypes);

    List<String> getGroupIdsByObjectIds(List<String> objectIds);

    /**
     * Returned as a Set, so rows mapping to equal TrackedObject instances collapse into one.
     */
    Set<TrackedObject> selectSharedResourceForSynchronization(String organizationId, String agentId, List<TrackedObjectType> objectTypes);

    List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds);

    List<String> getSwcNames(String agentId, RegistryType registryType, String organizationId);

    /**
     * A primitive boolean built from the statement's single value; a null result makes MyBatis
     * throw.
     */
    boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    List<String> getAllChildLinksByGroupId(String groupId);

    List<String> getAllChildLinksByObjectId(String id);

    List<String> getAllParentLinksByObjectId(String id);

    List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids);

    List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids);

    List<TrackedObjectDuplicate> selectDuplicates(String organizationId);

    List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> trackedObjectTypes, String tagIdForUnMatchedObjects);

    int setNullPreviousVersionIdAndNextVersionId(List<String> objectIds);

    int insert(TrackedObject trackedObject);

    int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink);

    int update(TrackedObject trackedObject);

    int updatePayloadIdById(String payloadId, String id);

    int updateAdditionalDataById(String additionalData, String id);

    int deleteTrackedObjectLink(String parentId, String childId);

    int deleteByIds(List<String> objectIds);

    int deleteTrackedObjectLinksByChildIds(List<String> childIds);

    int deleteTrackedObjectLinksByParentIds(List<String> parentIds);

    /**
     * Takes whole link objects in a Set rather than id lists, so duplicate links are merged before
     * binding; AbstractDao.applyMethodWithSetAndParamsLimitThatReturnInt can split such a set into
     * parts and add up the counts.
     */
    int deleteTrackedObjectLinksUsingCompositeKey(Set<TrackedObjectToTrackedObjectLink> links);
}
