/*
 * Data access for tracked objects, their links to each other and their unique keys, built on
 * MyBatis mappers. Each public method picks a mapper through getMapperWithCurrentContext, either
 * with an explicit batchMode flag or from the current context, and forwards to the
 * TrackedObjectsMapper statement of the same name. Methods that take id lists route them through
 * performPartialOperation or the applyMethodWith helpers inherited from AbstractDao, so long lists
 * can be queried in parts and the results concatenated. Criteria searches first deduplicate every
 * criteria list in place, then split one oversized list across repeated calls on a single shared
 * copy of the criteria.
 */
package com.garravan.irt.dao.daowrapper;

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
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * DAO bean that carries no state of its own beyond what AbstractDao keeps; every method either
 * forwards to a mapper or splits a list argument before forwarding.
 */
@Component
@DaoComponent
@Slf4j
public class TrackedObjectDao extends AbstractDao<TrackedObjectsMapper> {

    /**
     * Takes the default mapper bean and the mapper bean qualified batchTrackedObjectsMapper, and
     * hands both to AbstractDao with the session factory; later calls choose between mappers only
     * through getMapperWithCurrentContext.
     */
    public TrackedObjectDao(
        TrackedObjectsMapper trackedObjectsMapper,
        @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchTrackedObjectsMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(trackedObjectsMapper, batchTrackedObjectsMapper, sqlSessionFactory);
    }

    /**
     * The overloads without a batchMode argument call getMapperWithCurrentContext() with no flag,
     * while those with one let the caller force the choice; the two forms of each method differ
     * only in this.
     */
    public TrackedObject getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public TrackedObject getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * Goes through the private searchByCriteria helper, so the caller's criteria object has its
     * lists replaced by deduplicated copies before any query runs.
     */
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext()::searchByCriteria);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::searchByCriteria);
    }

    /**
     * Page queries pass the criteria straight to the mapper, with no deduplication and no
     * splitting of its lists.
     */
    public List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria,
                                                boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).getObjectsOnPage(trackedObjectPagePaginationSearchCriteria);
    }

    /**
     * Counterpart of getObjectsOnPage; the same criteria object is expected for both, so the total
     * count and the page contents agree.
     */
    public int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfObjects(trackedObjectPagePaginationSearchCriteria);
    }

    /**
     * Looks up a unique key by the three identifiers together; the mapper decides what is returned
     * when no row matches.
     */
    public TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String agentId, String externalId, String swcId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTrackedObjectUniqueKey(agentId, externalId, swcId);
    }

    /**
     * Same deduplicate-and-split path as searchByCriteria, but the mapper statement returns
     * projections carrying every foreign key instead of full TrackedObject rows.
     */
    public List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return searchByCriteria(trackedObjectSearchCriteria, getMapperWithCurrentContext(batchMode)::searchTrackedObjectProjectionWithAllForeignKeysByCriteria);
    }

    /**
     * Always goes through performPartialOperation, whatever the list size; a null list counts as
     * size 0 because CollectionUtils.size treats null as empty. Each part's links are appended in
     * order to one result list, with no deduplication across parts.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(childIds);
        List<TrackedObjectToTrackedObjectLink> consolidatedList = new ArrayList<>();

        performPartialOperation(numberOfElementsInAllLists, childIds,
            longIdsChildSublist -> consolidatedList.addAll(
                getMapperWithCurrentContext(batchMode).getTrackedObjectToTrackedObjectLinksByChildIds(longIdsChildSublist)
            )
        );

        return consolidatedList;
    }

    /**
     * Uses isBatchContext() to derive the flag, so the mapper choice follows the current context
     * just as in the two-argument form.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds) {
        return getTrackedObjectToTrackedObjectLinksByChildIds(childIds, isBatchContext());
    }

    /**
     * Delegates the splitting loop to getTrackedObjectToTrackedObjectLinks, passing the parent-id
     * mapper statement as the per-part query.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return getTrackedObjectToTrackedObjectLinks(parentIds, getMapperWithCurrentContext(batchMode)::getTrackedObjectToTrackedObjectLinksByParentIds);
    }

    /**
     * Unlike searchByCriteria, this passes the criteria as given: its lists are neither
     * deduplicated nor split.
     */
    public List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria trackedObjectSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCaseSensitiveFilters(trackedObjectSearchCriteria);
    }

    /**
     * Object ids are queried part by part and all group ids are concatenated; if two parts return
     * the same group id, it appears twice in the result, since no set is used here.
     */
    public List<String> getGroupIdsByObjectIds(List<String> objectIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(objectIds);
        List<String> groupIds = new ArrayList<>();

        performPartialOperation(numberOfElementsInAllLists, objectIds,
            trackedObjectIdsSublist -> groupIds.addAll(
                getMapperWithCurrentContext(batchMode).getGroupIdsByObjectIds(trackedObjectIdsSublist)
            )
        );

        return groupIds;
    }

    /**
     * The mapper takes organizationId first, so the arguments are reordered here; callers pass
     * agentId first.
     */
    public Set<TrackedObject> selectSharedResourceForSynchronization(String agentId, List<TrackedObjectType> objectTypes, String organizationId) {
        return getMapperWithCurrentContext().selectSharedResourceForSynchronization(organizationId, agentId, objectTypes);
    }

    /**
     * Only payloadIds are split; organizationId is passed unchanged with every part, so each part
     * query stays within the same organization.
     */
    public List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(payloadIds);
        List<TrackedObject> trackedObjects = new ArrayList<>();

        performPartialOperation(numberOfElementsInAllLists, payloadIds,
            payloadIdsSublist -> trackedObjects.addAll(
                getMapperWithCurrentContext(batchMode).getTrackedObjectsByPayloadIds(organizationId, payloadIdsSublist)
            )
        );

        return trackedObjects;
    }

    /**
     * Fetches by id within an organization; the two overloads differ only in how the mapper is
     * chosen.
     */
    public TrackedObject getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<String> getSwcNames(String agentId, RegistryType registryType, String organizationId) {
        return getMapperWithCurrentContext().getSwcNames(agentId, registryType, organizationId);
    }

    /**
     * Checks existence using the whole link object as the parameter; the mapper statement decides
     * which of its fields form the match.
     */
    public boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).isLinkToTrackedObjectExists(trackedObjectToTrackedObjectLink);
    }

    /**
     * Returns child link identifiers for a group as strings, without splitting, since only one id
     * is given.
     */
    public List<String> getAllChildLinksByGroupId(String groupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByGroupId(groupId);
    }

    public List<String> getAllChildLinksByObjectId(String id) {
        return getMapperWithCurrentContext().getAllChildLinksByObjectId(id);
    }

    public List<String> getAllChildLinksByObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllChildLinksByObjectId(id);
    }

    public List<String> getAllParentLinksByObjectId(String id) {
        return getMapperWithCurrentContext().getAllParentLinksByObjectId(id);
    }

    public List<String> getAllParentLinksByObjectId(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getAllParentLinksByObjectId(id);
    }

    /**
     * Only the id list is split by the helper; childObjectTypes is passed whole with every part,
     * so each part applies the same type filter.
     */
    public List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> trackedObjectIds,
                                                                  List<TrackedObjectType> childObjectTypes,
                                                                  boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
            trackedObjectIds,
            getMapperWithCurrentContext(batchMode)::getChildObjectsByIdsAndObjectTypes,
            childObjectTypes
        );
    }

    /**
     * Filters in memory after loading: an object is kept only when its nextVersionId is null (no
     * later version) and it is not marked deleted. Stream.toList() returns an unmodifiable list,
     * so callers cannot add to the result. For example, of three children where one has a next
     * version and one is deleted, only the third remains.
     */
    public List<TrackedObject> getLatestNotDeletedChildObjectsByIdsAndObjectTypes(List<String> trackedObjectIds,
                                                                                  List<TrackedObjectType> childObjectTypes,
                                                                                  boolean batchMode
    ) {
        List<TrackedObject> childObjects = getChildObjectsByIdsAndObjectTypes(trackedObjectIds, childObjectTypes, batchMode);
        return childObjects
            .stream()
            .filter(childObject -> childObject.getNextVersionId() == null && !childObject.isDeleted())
            .toList();
    }

    /**
     * Resolves the flag from isBatchContext() before the in-memory filtering overload runs.
     */
    public List<TrackedObject> getLatestNotDeletedChildObjectsByIdsAndObjectTypes(List<String> trackedObjectIds,
                                                                                  List<TrackedObjectType> childObjectTypes
    ) {
        return getLatestNotDeletedChildObjectsByIdsAndObjectTypes(trackedObjectIds, childObjectTypes, isBatchContext());
    }

    /**
     * Flag comes from isBatchContext(); the parent-id list is split, while the child types are
     * sent whole with each part.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> childObjectTypes) {
        return getTrackedObjectLinksByParentIdsAndChildObjectTypes(parentIds, childObjectTypes, isBatchContext());

    }
    /**
     * Same helper as getChildObjectsByIdsAndObjectTypes, but the mapper statement returns link
     * rows for the given parents, restricted to children of the listed types.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds, List<TrackedObjectType> childObjectTypes, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
            parentIds,
            getMapperWithCurrentContext(batchMode)::getTrackedObjectLinksByParentIdsAndChildObjectTypes,
            childObjectTypes
        );
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds, List<TrackedObjectType> parentObjectTypes) {
        return getTrackedObjectLinksByChildIdsAndParentObjectTypes(childIds, parentObjectTypes, isBatchContext());
    }

    /**
     * Mirror of the parent-based query: child ids are split and parentObjectTypes is held constant
     * across parts.
     */
    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds, List<TrackedObjectType> parentObjectTypes, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(
                childIds,
                getMapperWithCurrentContext(batchMode)::getTrackedObjectLinksByChildIdsAndParentObjectTypes,
                parentObjectTypes
        );
    }

    /**
     * Both single-argument forms take the flag from isBatchContext() and then split the ids
     * through applyMethodWithStringCollectionArgumentAndThatReturnList.
     */
    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids) {
        return getTrackedObjectShortInfoListByIds(ids, isBatchContext());
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids) {
        return getLatestNotDeletedTrackedObjectShortInfoListByIds(ids, isBatchContext());
    }

    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            ids,
            getMapperWithCurrentContext(batchMode)::getTrackedObjectShortInfoListByIds
        );
    }

    /**
     * Here the latest-and-not-deleted filter is left to the mapper statement, unlike the
     * TrackedObject variant above, which filters the loaded rows in Java.
     */
    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            ids,
            getMapperWithCurrentContext(batchMode)::getLatestNotDeletedTrackedObjectShortInfoListByIds
        );
    }

    /**
     * Runs one query for the whole organization; no list argument, so nothing is split.
     */
    public List<TrackedObjectDuplicate> selectDuplicates(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectDuplicates(organizationId);
    }

    /**
     * The type set and the tag id are passed whole; the mapper uses the tag id to pick which
     * objects count as untagged.
     */
    public List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> trackedObjectTypes, String tagIdForUnMatchedObjects, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getUnTaggedObjectsByAgentAndObjectTypes(agentId, trackedObjectTypes, tagIdForUnMatchedObjects);
    }

    /**
     * Clears both version pointers on the given objects; the ids are split by the inherited
     * helper, and the returned int comes from that helper.
     */
    public int setNullPreviousVersionIdAndNextVersionId(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            objectIds,
            getMapperWithCurrentContext(batchMode)::setNullPreviousVersionIdAndNextVersionId
        );
    }

    /**
     * Returns the int the mapper statement gives back for the insert.
     */
    public int insert(TrackedObject trackedObject) {
        return getMapperWithCurrentContext().insert(trackedObject);
    }

    public int insert(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(trackedObject);
    }

    /**
     * No return value, so the caller cannot tell from this method whether a row was written.
     */
    public void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insertTrackedObjectUniqueKey(trackedObjectUniqueKey);
    }

    /**
     * Adds one parent-child link and returns the mapper's int result.
     */
    public int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkToTrackedObject(trackedObjectToTrackedObjectLink);
    }

    /**
     * Full update of the object; the overloads differ only in mapper choice.
     */
    public int update(TrackedObject trackedObject) {
        return getMapperWithCurrentContext().update(trackedObject);
    }

    public int update(TrackedObject trackedObject, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(trackedObject);
    }

    /**
     * Updates only the payload id column for the given object id; note that the new value comes
     * before the id in the argument list.
     */
    public int updatePayloadIdById(String payloadId, String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updatePayloadIdById(payloadId, id);
    }

    /**
     * Same argument order as updatePayloadIdById: the new additional data first, then the object
     * id.
     */
    public int updateAdditionalDataById(String additionalData, String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateAdditionalDataById(additionalData, id);
    }

    /**
     * Deletes the single link between one parent and one child, returning the mapper's int result.
     */
    public int deleteTrackedObjectLink(String parentId, String childId) {
        return getMapperWithCurrentContext().deleteTrackedObjectLink(parentId, childId);
    }

    public int deleteTrackedObjectLink(String parentId, String childId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteTrackedObjectLink(parentId, childId);
    }

    /**
     * Updates a unique key row with no result returned to the caller.
     */
    public void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).updateTrackedObjectUniqueKey(trackedObjectUniqueKey);
    }

    /**
     * Group ids go through the void variant of the inherited helper, which may issue several
     * delete calls when the list is long.
     */
    public void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            groupIds,
            getMapperWithCurrentContext(batchMode)::deleteTrackedObjectUniqueKeysByGroupIds
        );
    }

    /**
     * Deletes objects by id through the int-returning helper, which may split the list into
     * several mapper calls.
     */
    public int deleteByIds(List<String> objectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            objectIds,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * Wraps the single id with List.of, which throws NullPointerException for a null id before any
     * query runs.
     */
    public int deleteById(String id, boolean batchMode) {
        return deleteByIds(List.of(id), batchMode);
    }

    public int deleteTrackedObjectLinksByChildIds(List<String> childIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            childIds,
            getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByChildIds
        );
    }

    /**
     * Links are matched on their composite key rather than on one id, so a Set of link objects is
     * passed and split with a fixed part size of 1000 set by the local constant, not
     * MAX_NUMBER_OF_PARAMS_IN_LIST.
     */
    public int deleteTrackedObjectLinksUsingCompositeKey(Set<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinksToDelete, boolean batchMode) {
        final int DEFAULT_BATCH_SIZE = 1000;
        return applyMethodWithSetAndParamsLimitThatReturnInt(
            trackedObjectToTrackedObjectLinksToDelete,
            getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksUsingCompositeKey,
            DEFAULT_BATCH_SIZE
        );
    }

    /**
     * Deletes links whose parent is in the list, split the same way as
     * deleteTrackedObjectLinksByChildIds.
     */
    public int deleteTrackedObjectLinksByParentIds(List<String> parentIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            parentIds,
            getMapperWithCurrentContext(batchMode)::deleteTrackedObjectLinksByParentIds
        );
    }

    /**
     * Shared by the id-plus-types queries: the id list may be split, the type list never is. A
     * null id list has size 0, so it takes the first branch and is passed to the mapper as null.
     */
    private <R> List<R> applyMethodWithStringCollectionArgumentAndTrackedObjectTypesAndThatReturnList(List<String> paramList,
                                                                                                      BiFunction<List<String>, List<TrackedObjectType>, List<R>> mybatisMethodGetTrackedObjectShortInfoListByIds,
                                                                                                      List<TrackedObjectType> trackedObjectTypes
    ) {
        int numberOfParams = CollectionUtils.size(paramList);

        if (numberOfParams <= MAX_NUMBER_OF_PARAMS_IN_LIST) {
            // paramList is not more than max number allowed on argument, we can simply query without splitting in partitions
            return mybatisMethodGetTrackedObjectShortInfoListByIds.apply(paramList, trackedObjectTypes);

        } else {
            // paramList contains more elements than max number allowed on argument, we need to split it into partitions and query in loop
            // then concatenate results
            List<R> result = new ArrayList<>();

            // Each part is applied with the same trackedObjectTypes and its rows are appended in
            // call order, so the result keeps the order of the parts.
            performPartialOperation(numberOfParams, paramList,
                idsSublist -> result.addAll(
                    mybatisMethodGetTrackedObjectShortInfoListByIds.apply(idsSublist, trackedObjectTypes)
                )
            );

            return result;
        }
    }

    /**
     * Null and empty input are returned as the same reference, with no copy made. Otherwise a new
     * list is built in which each value appears once.
     */
    private List<String> getUniqueList(List<String> listToRemoveDuplicates) {
        if (CollectionUtils.isEmpty(listToRemoveDuplicates)) {
            return listToRemoveDuplicates;
        }

        // LinkedHashSet keeps the first occurrence of each value in its original order, so
        // ["a","b","a"] becomes ["a","b"].
        Set<String> uniqueSet = new LinkedHashSet<>(listToRemoveDuplicates);
        return new ArrayList<>(uniqueSet);
    }

    /**
     * Adds up the sizes of the nine criteria lists, each null list counting as 0; for example, 3
     * object names plus 2 tracked object ids and the rest null gives 5. searchByCriteria passes
     * this total to performPartialOperation.
     */
    private int getNumberOfElementsInAllLists(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getObjectNames());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getTrackedObjectIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getGroupIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getHashes());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getSwcNames());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalObjectAndSwcIds());
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionAndSwcIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Generic loop for link lookups: the function passed in is applied to each part of ids and all
     * returned links are concatenated.
     */
    private List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinks(List<String> ids,
            Function<List<String>, List<TrackedObjectToTrackedObjectLink>> getTrackedObjectToTrackedObjectLinksByParentIdsBase) {

        int numberOfElementsInAllLists = CollectionUtils.size(ids);
        List<TrackedObjectToTrackedObjectLink> trackedObjectToTrackedObjectLinks = new ArrayList<>();

        performPartialOperation(numberOfElementsInAllLists, ids,
            longIdsChildSublist -> trackedObjectToTrackedObjectLinks.addAll(
                getTrackedObjectToTrackedObjectLinksByParentIdsBase.apply(longIdsChildSublist)
            )
        );

        return trackedObjectToTrackedObjectLinks;
    }

    /**
     * Removes duplicates from the criteria lists, then splits the first list with more than 2000 elements
     * (or the tracked object ids otherwise) into parts and queries each part, concatenating the results.
     *
     * @param trackedObjectSearchCriteria the search criteria; its lists are deduplicated in place
     * @param mybatisMethod               method of {@link TrackedObjectsMapper}
     * @param <R>                         the return type
     * @return the list of TrackedObjects or TrackedObjectProjectionWithAllForeignKeys
     */
    private <R> List<R> searchByCriteria(TrackedObjectSearchCriteria trackedObjectSearchCriteria, Function<TrackedObjectSearchCriteria, List<R>> mybatisMethod) {
        // Deduplication runs first and replaces the lists on the caller's object, so the count and
        // the splitting below both see the deduplicated lists.
        sanitizeTrackedObjectSearchCriteriaLists(trackedObjectSearchCriteria);

        // This is the sum over all nine lists, not the size of the one list chosen for splitting
        // below.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(trackedObjectSearchCriteria);
        List<R> objects = new ArrayList<>();

        // One copy is made and reused for every part: each part overwrites only the list being
        // split, so all other lists stay as copyTrackedObjectSearchCriteria left them for every
        // call.
        TrackedObjectSearchCriteria partialTrackedObjectSearchCriteria = TrackedObjectSearchCriteria.copyTrackedObjectSearchCriteria(trackedObjectSearchCriteria);

        // The checks run in a fixed order: external ids, external version ids, object names,
        // hashes, group ids, swc names, external object and swc ids, external version and swc ids.
        // Only the first list found over MAX_NUMBER_OF_PARAMS_IN_LIST is split in a call.
        if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getExternalIds(),
                idsSublist -> {
                    // The setter must run before apply, because the mapper reads the shared copy;
                    // the results of each part are appended in order.
                    partialTrackedObjectSearchCriteria.setExternalIds(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );

        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getExternalVersionIds(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setExternalVersionIds(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );

        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getObjectNames()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getObjectNames(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setObjectNames(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );

        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getHashes()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getHashes(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setHashes(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );

        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getGroupIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getGroupIds(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setGroupIds(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getSwcNames()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getSwcNames(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setSwcNames(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalObjectAndSwcIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getExternalObjectAndSwcIds(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setExternalObjectAndSwcIds(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );
        } else if (CollectionUtils.size(trackedObjectSearchCriteria.getExternalVersionAndSwcIds()) > MAX_NUMBER_OF_PARAMS_IN_LIST) {
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getExternalVersionAndSwcIds(),
                    idsSublist -> {
                        partialTrackedObjectSearchCriteria.setExternalVersionAndSwcIds(idsSublist);
                        objects.addAll(
                                mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                        );
                    }
            );
        } else {
            // When no list is oversized, the tracked object ids list is handed to
            // performPartialOperation whatever its size, so the query still goes through the same
            // loop with the copy.
            performPartialOperation(numberOfElementsInAllLists, trackedObjectSearchCriteria.getTrackedObjectIds(),
                idsSublist -> {
                    partialTrackedObjectSearchCriteria.setTrackedObjectIds(idsSublist);
                    objects.addAll(
                        mybatisMethod.apply(partialTrackedObjectSearchCriteria)
                    );
                }
            );
        }

        return objects;
    }

    /**
     * Each of the nine lists is replaced by the result of getUniqueList; null and empty lists are
     * left as they are because getUniqueList returns them unchanged.
     */
    private void sanitizeTrackedObjectSearchCriteriaLists(TrackedObjectSearchCriteria trackedObjectSearchCriteria) {
        trackedObjectSearchCriteria.setObjectNames(getUniqueList(trackedObjectSearchCriteria.getObjectNames()));
        trackedObjectSearchCriteria.setTrackedObjectIds(getUniqueList(trackedObjectSearchCriteria.getTrackedObjectIds()));
        trackedObjectSearchCriteria.setGroupIds(getUniqueList(trackedObjectSearchCriteria.getGroupIds()));
        trackedObjectSearchCriteria.setExternalIds(getUniqueList(trackedObjectSearchCriteria.getExternalIds()));
        trackedObjectSearchCriteria.setExternalVersionIds(getUniqueList(trackedObjectSearchCriteria.getExternalVersionIds()));
        trackedObjectSearchCriteria.setHashes(getUniqueList(trackedObjectSearchCriteria.getHashes()));
        trackedObjectSearchCriteria.setSwcNames(getUniqueList(trackedObjectSearchCriteria.getSwcNames()));
        trackedObjectSearchCriteria.setExternalObjectAndSwcIds(getUniqueList(trackedObjectSearchCriteria.getExternalObjectAndSwcIds()));
        trackedObjectSearchCriteria.setExternalVersionAndSwcIds(getUniqueList(trackedObjectSearchCriteria.getExternalVersionAndSwcIds()));
    }
}
