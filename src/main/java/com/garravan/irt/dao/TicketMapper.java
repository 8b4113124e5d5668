/*
 * MyBatis mapper for tickets, ticket relations, ticket to alert links and ticket to tracked object
 * links. Tickets are inserted, updated, deleted by ids, read by id, and searched by criteria or by
 * filter with a count. Tracked object links can be inserted, updated, re-keyed, marked not
 * attached or deleted for one ticket.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TicketMapper {

    int addLinkBetweenTicketAndAlert(String ticketId, String alertId);

    int deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds);

    Ticket getByIdAndOrganizationId(String id, String organizationId);

    int getCountOfTicketsByTypeOrganizationId(TicketType ticketType, String organizationId);

    /**
     * Declared as Integer, so a null result reaches the caller as null instead of making MyBatis
     * throw; callers that derive a next number must handle it.
     */
    Integer getMaxTicketNumberByOrganizationIdAndPrefix(String organizationId, String prefix, int numberStartPosition);

    List<TicketRelation> getTicketRelationsByTicketId(String ticketId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTicketId(String ticketId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectId(String trackedObjectId);

    List<TicketToTrackedObjectLink> getTicketToTrackedObjectLinksByTrackedObjectIds(List<String> trackedObjectIds);

    int insert(Ticket ticket);

    int insertTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria);

    int setAttachedFalseByTicketIdAndTrackedObjectIds(String ticketId, List<String> trackedObjectIds);

    int update(Ticket ticket);

    int updateTicketToTrackedObjectLink(TicketToTrackedObjectLink ticketToTrackedObjectLink);

    /**
     * The old tracked object id and ticket id come as separate arguments, next to the link object
     * that holds the new values.
     */
    int updateTicketToTrackedObjectLinkIncludingPrimaryKey(TicketToTrackedObjectLink ticketToTrackedObjectLink, String oldTrackedObjectId, String oldTicketId);

    int deleteByIds(List<String> ids);

    Ticket getById(String id);

    List<Ticket> selectByFilter(TicketFilter ticketFilter);

    int getCountByFilter(TicketFilter ticketFilter);

    int insertTicketRelation(TicketRelation ticketRelation);
}
