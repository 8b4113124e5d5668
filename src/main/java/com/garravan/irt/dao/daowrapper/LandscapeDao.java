/*
 * Reads and writes landscapes, their items, and links between pairs of landscape ids through a
 * LandscapeMapper. Each method hands its batchMode flag to the inherited
 * getMapperWithCurrentContext and runs one mapper method on the result. The searchByCriteria
 * overload without a flag fills it from isBatchContext(), so callers that do not track batch mode
 * get the inherited context's answer. Links are written as id pairs and read back as sets from
 * either end.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.dao.LandscapeMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class LandscapeDao extends AbstractDao<LandscapeMapper> {

    public LandscapeDao(LandscapeMapper landscapeMapper, @Qualifier("batchLandscapeMapper") LandscapeMapper batchLandscapeMapper, SqlSessionFactory sqlSessionFactory) {
        super(landscapeMapper, batchLandscapeMapper, sqlSessionFactory);
    }

    /**
     * The two ids reach the mapper in the order given, so swapping them addresses a different
     * pair.
     */
    public int addBinaryLandscapeLink(String predecessorId, String successorId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addBinaryLandscapeLink(predecessorId, successorId);
    }

    public int addLandscapeItem(LandscapeItem landscapeItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLandscapeItem(landscapeItem);
    }

    /**
     * Only the same ordered pair that was passed to addBinaryLandscapeLink is addressed here.
     */
    public int deleteBinaryLandscapeLink(String predecessorId, String successorId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteBinaryLandscapeLink(predecessorId, successorId);
    }

    /**
     * The organization id travels with the landscape id, so the lookup is bounded to one
     * organization.
     */
    public Landscape getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int insert(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(landscape);
    }

    /**
     * Takes the flag from isBatchContext() and delegates to the overload below, which does the
     * work.
     */
    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria) {
        return searchByCriteria(landscapeSearchCriteria, isBatchContext());
    }

    public List<Landscape> searchByCriteria(LandscapeSearchCriteria landscapeSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(landscapeSearchCriteria);
    }

    /**
     * The result is a Set, so a predecessor id that the mapper returns more than once appears only
     * once.
     */
    public Set<String> selectPredecessorIds(String successorId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectPredecessorIds(successorId);
    }

    public int update(Landscape landscape, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(landscape);
    }

    public int updateLandscapeItem(LandscapeItem landscapeItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateLandscapeItem(landscapeItem);
    }

    public Landscape getByNameAndOrganizationId(String name, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByNameAndOrganizationId(name, organizationId);
    }

    /**
     * Mirror of selectPredecessorIds that reads from the other end of the link; a Set here too, so
     * duplicates collapse.
     */
    public Set<String> selectSuccessorIds(String predecessorId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectSuccessorIds(predecessorId);
    }

    /**
     * Returns a list, since several landscapes can come back for one composite landscape id within
     * the organization.
     */
    public List<Landscape> selectByCompositeLandscapeId(String compositeLandscapeId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByCompositeLandscapeId(compositeLandscapeId, organizationId);
    }
}
