/*
 * MyBatis mapper for transports, their items, their links to tickets and parent to child links
 * between transports. Transports and items are inserted, updated and read singly, by id lists or
 * by tracked object ids. The four older and newer object version queries take the same arguments:
 * a landscape id or an agent id first, then transport group id, tracked object group id and a last
 * change date.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TransportMapper {

    int addCtsTransportLink(String rootTransportId, String childTransportId);

    int addLinkBetweenTransportAndTicket(String transportId, String ticketId);

    int addTransportItem(TransportItem transportItem);

    List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersion(String landscapeId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate);

    List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersionWithSameAgentId(String agentId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate);

    Transport getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Integer, not int: a null result comes back as null instead of making MyBatis throw, so
     * callers that compute a next number must check it.
     */
    Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, int numberStartPosition);

    List<TransportItem> getTargetTransportItemsByTrackedObjectId(String trackedObjectId);

    List<String> getTicketIdsByTransportId(String transportId);

    TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId);

    List<TransportItem> getTransportItemsByIds(List<String> ids);

    List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds);

    List<TransportItem> getTransportItemsNotHavingTrackedObjectIdByAgentId(String agentId);

    List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImported(String landscapeId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate);

    List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(String agentId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate);

    int insert(Transport transport);

    List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria);

    List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria transportSearchCriteria);

    List<String> selectCtsChildTransportIdsByParentId(String parentId);

    /**
     * Returns one Transport or null; more than one row for a child id makes MyBatis throw.
     */
    Transport selectCtsRootTransportByChildId(String childId);

    /**
     * Takes a list of transport ids and returns link rows, possibly several for each transport.
     */
    List<TransportToTicketLink> selectTransportToTicketLinks(List<String> transportIds);

    int update(Transport transport);

    int updateTransportItem(TransportItem transportItem);
}
