/*
 * MyBatis mapper for tags and their links to tracked object groups. Tags are inserted, searched
 * and deleted by ids. Links are inserted one pair at a time, inserted for a group from mapped
 * landscape item tags, read by group ids and deleted by tag ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TagMapper {

    int insert(Tag tag);

    int insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId);

    int insertLinksOfMappedLandscapeItemTagsToTrackedObjectGroup(String trackedObjectGroupId);

    int deleteTagToTrackedObjectGroupLinksByTagIds(Collection<String> tagIds);

    int deleteByIds(Collection<String> tagIds);

    List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(Collection<String> groupIds);

    List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId);
}
