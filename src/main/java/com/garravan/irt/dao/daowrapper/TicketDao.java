/*
 * Gives the service layer access to tickets, ticket relations, links from tickets to alerts and
 * links from tickets to tracked objects. Each method forwards to a TicketMapper that the base
 * AbstractDao picks for the batchMode flag, and the overloads without a flag take the mode from
 * isBatchContext(). Only the calls that take just an id list,
 * getTicketToTrackedObjectLinksByTrackedObjectIds and deleteByIds, go through the base class list
 * helpers. The methods that pair a ticket id with tracked object ids pass the list straight to the
 * mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TicketDao extends AbstractDao<TicketMapper> {

    /**
     * The batch mapper is selected by its bean qualifier, so a second TicketMapper bean with that
     * name must exist for this component to be created.
     */
    public TicketDao(TicketMapper ticketMapper, @Qualifier("batchTicketMapper") TicketMapper batchTicketMapper, SqlSessionFactory sqlSessionFactory) {
        super(ticketMapper, batchTicketMapper, sqlSessionFactory);
    }

    public int addLinkBetweenTicketAndAlert(String ticketId, String alertId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addLinkBetweenTicketAndAlert(ticketId, alertId);
    }

    public int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds);
    }

    public Ticket getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTicketsByTypeOrganizationId(ticketType, organizationId);
    }

    /**
     * The result is a boxed Integer, so callers must check it for null before unboxing. The
     * numberStartPosition value is handed to the mapper untouched.
     */
    public Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, int numberStartPosition, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getMaxTicketNumberByOrganizationIdAndPrefix(organizationId, prefix, numberStartPosition);
    }

    public List<TicketRelation> getTicketRelationsByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketRelationsByTicketId(ticketId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTicketId(ticketId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTicketToTrackedObjectLinksByTrackedObjectId(trackedObjectId);
    }

    public List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        // The mapper method is bound to the mapper that getMapperWithCurrentContext(batchMode)
        // returns when the method reference is created. The helper then applies it to the id list.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getTicketToTrackedObjectLinksByTrackedObjectIds);
    }

    public int insert(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(ticket);
    }

    public int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    /**
     * This overload and update(Ticket) both resolve the mode through isBatchContext() and delegate
     * to the two-argument form, so any change to the mapper call belongs there.
     */
    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria) {
        return searchByCriteria(ticketSearchCriteria, isBatchContext());
    }

    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(ticketSearchCriteria);
    }

    public int setAttachedFalseByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds);
    }

    public int update(Ticket ticket) {
        return update(ticket, isBatchContext());
    }

    public int update(Ticket ticket, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(ticket);
    }

    public int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLink(ticketToTrackedObjectLink);
    }

    /**
     * The link object carries the values to write. The previous tracked object id and ticket id
     * travel beside it, because the link itself holds only one pair.
     */
    public int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String oldTrackedObjectId, String oldTicketId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTicketToTrackedObjectLinkIncludingPrimaryKey(ticketToTrackedObjectLink, oldTrackedObjectId, oldTicketId);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public Ticket getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    public List<Ticket> selectByFilter(TicketFilter ticketFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByFilter(ticketFilter);
    }

    /**
     * The page and the count come from two separate mapper calls with the same filter. The count
     * is an int here, while TestRunResultDao returns its count as a long.
     */
    public int getCountByFilter(TicketFilter ticketFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountByFilter(ticketFilter);
    }

    public int insertTicketRelation(TicketRelation ticketRelation, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertTicketRelation(ticketRelation);
    }
}
