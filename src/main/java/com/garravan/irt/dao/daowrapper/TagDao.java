/*
 * Manages tags and the link rows that tie tags to tracked object groups through a TagMapper. Most
 * methods pick their mapper by passing batchMode to the inherited getMapperWithCurrentContext. The
 * shorter searchByCriteria fills the flag from isBatchContext(), and the group-link lookup uses
 * the no-argument variant. Tag deletion runs two statements in a fixed order.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TagDao extends AbstractDao<TagMapper> {

    public TagDao(TagMapper tagMapper, @Qualifier("batchTagMapper") TagMapper batchTagMapper, SqlSessionFactory sqlSessionFactory) {
        super(tagMapper, batchTagMapper, sqlSessionFactory);
    }

    public int insert(Tag tag, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(tag);
    }

    /**
     * Adds one link from a tag to a tracked object group, passing the tag id first and the group
     * id second.
     */
    public int insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
    }

    /**
     * Takes only a group id, so the tags that get linked are chosen inside the mapper statement
     * rather than by arguments passed here.
     */
    public int insertLinksOfMappedLandscapeItemTagsToTrackedObjectGroup(String trackedObjectGroupId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertLinksOfMappedLandscapeItemTagsToTrackedObjectGroup(trackedObjectGroupId);
    }

    /**
     * Deletes the links first so that no link row is left naming a tag that is already gone. The
     * link count is discarded, and only the mapper's result for deleting the tags themselves is
     * returned. The collection goes to the mapper whole, without the inherited collection helper.
     */
    public int deleteTagsWithTheirLinks(Collection<String> tagIds, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinksByTagIds(tagIds);
        return getMapperWithCurrentContext(batchMode).deleteByIds(tagIds);
    }

    /**
     * Fills the flag from isBatchContext() and delegates to the overload below.
     */
    public List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria) {
        return searchByCriteria(tagSearchCriteria, isBatchContext());
    }

    public List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(tagSearchCriteria);
    }

    /**
     * Takes no flag and passes the group id collection straight to the mapper.
     */
    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(Collection<String> groupIds) {
        return getMapperWithCurrentContext().selectTagToTrackedObjectGroupLinksByGroupIds(groupIds);
    }

    public List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTagsByTrackedObjectGroupIdAndOrganizationId(trackedObjectGroupId, organizationId);
    }
}
