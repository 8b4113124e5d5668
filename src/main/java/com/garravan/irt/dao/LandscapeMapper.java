/*
 * MyBatis mapper for landscapes, their items and the directed links between landscapes. A link is
 * a predecessor-successor pair that is added and deleted by both ids and read from either side
 * through the predecessor and successor id sets. Landscapes are looked up by id or by name within
 * an organization, searched by criteria, or listed by composite landscape.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LandscapeMapper {

    int addBinaryLandscapeLink(String predecessorId, String successorId);

    int addLandscapeItem(LandscapeItem landscapeItem);

    int deleteBinaryLandscapeLink(String predecessorId, String successorId);

    Landscape getByIdAndOrganizationId(String id, String organizationId);

    int insert(Landscape landscape);

    List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria);

    /**
     * Returned as a Set, so duplicate ids collapse into one.
     */
    Set<String> selectPredecessorIds(String successorId);

    int update(Landscape landscape);

    int updateLandscapeItem(LandscapeItem landscapeItem);

    Landscape getByNameAndOrganizationId(String name, String organizationId);

    Set<String> selectSuccessorIds(String predecessorId);

    List<Landscape> selectByCompositeLandscapeId(String compositeLandscapeId, String organizationId);
}
