/*
 * Gives the service layer access to transports, their items, links between transports and tickets,
 * and the parent-child links between transports named Cts here. Each method forwards to a
 * TransportMapper from the base AbstractDao in one of three ways. It passes an explicit batchMode
 * flag, uses a single-argument overload that takes the mode from isBatchContext(), or calls the
 * no-argument getMapperWithCurrentContext() with no mode at all. Calls that take only an id list
 * go through the base class list helpers.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.devops.dto.ActiveTransportWithOlderObjectVersionResult;
import com.garravan.irt.common.model.devops.dto.TransportsThatHaveNewerObjectVersionImportedResult;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TransportDao extends AbstractDao<TransportMapper> {

    /**
     * The batch mapper is chosen by the bean qualifier "batchTransportMapper", so that bean must
     * exist alongside the default TransportMapper.
     */
    public TransportDao(TransportMapper transportMapper, @Qualifier("batchTransportMapper") TransportMapper batchTransportMapper, SqlSessionFactory sqlSessionFactory) {
        super(transportMapper, batchTransportMapper, sqlSessionFactory);
    }

    public int addCtsTransportLink(String rootTransportId, String childTransportId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).addCtsTransportLink(rootTransportId, childTransportId);
    }

    /**
     * This method and the ones down to insert take no mode and call getMapperWithCurrentContext()
     * with no argument, except getTransportItemsByTrackedObjectIds. Adding a batchMode parameter
     * to any of them means switching to the one-argument form.
     */
    public int addLinkBetweenTransportAndTicket(String transportId, String ticketId) {
        return getMapperWithCurrentContext().addLinkBetweenTransportAndTicket(transportId, ticketId);
    }

    public int addTransportItem(TransportItem transportItem) {
        return getMapperWithCurrentContext().addTransportItem(transportItem);
    }

    /**
     * The landscape-scoped and agent-scoped variants, here and in
     * getTransportsThatHaveNewerObjectVersionImported, take the same group ids and change date.
     * They differ only in their first argument.
     */
    public List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersion(String landscapeId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate) {
        return getMapperWithCurrentContext().getActiveTransportsWithOlderObjectVersion(landscapeId, transportGroupId, trackedObjectGroupId, lastChangeDate);
    }

    public List<ActiveTransportWithOlderObjectVersionResult> getActiveTransportsWithOlderObjectVersionWithSameAgentId(String agentId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate) {
        return getMapperWithCurrentContext().getActiveTransportsWithOlderObjectVersionWithSameAgentId(agentId, transportGroupId, trackedObjectGroupId, lastChangeDate);
    }

    public Transport getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Returns a boxed Integer, so callers must check it for null before unboxing. The prefix and
     * start position go to the mapper unchanged.
     */
    public Integer getMaxTransportNumberByOrganizationIdAndPrefix(String organizationId, String prefix, int numberStartPosition) {
        return getMapperWithCurrentContext().getMaxTransportNumberByOrganizationIdAndPrefix(organizationId, prefix, numberStartPosition);
    }

    public List<TransportItem> getTargetTransportItemsByTrackedObjectId(String trackedObjectId) {
        return getMapperWithCurrentContext().getTargetTransportItemsByTrackedObjectId(trackedObjectId);
    }

    public List<String> getTicketIdsByTransportId(String transportId) {
        return getMapperWithCurrentContext().getTicketIdsByTransportId(transportId);
    }

    public TransportItem getTransportItemByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getTransportItemByIdAndOrganizationId(id, organizationId);
    }

    public List<TransportItem> getTransportItemsByIds(List<String> ids) {
        // The receiver of the method reference is evaluated when the reference is created, so the
        // mapper is fixed before the helper applies it to the ids.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(ids, getMapperWithCurrentContext()::getTransportItemsByIds);
    }

    public List<TransportItem> getTransportItemsByTrackedObjectIds(List<String> trackedObjectIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(trackedObjectIds, getMapperWithCurrentContext(batchMode)::getTransportItemsByTrackedObjectIds);
    }

    public List<TransportItem> getTransportItemsNotHavingTrackedObjectIdByAgentId(String agentId) {
        return getMapperWithCurrentContext().getTransportItemsNotHavingTrackedObjectIdByAgentId(agentId);
    }

    public List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImported(String landscapeId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate) {
        return getMapperWithCurrentContext().getTransportsThatHaveNewerObjectVersionImported(landscapeId, transportGroupId, trackedObjectGroupId, lastChangeDate);
    }

    public List<TransportsThatHaveNewerObjectVersionImportedResult> getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(String agentId, String transportGroupId, String trackedObjectGroupId, Date lastChangeDate) {
        return getMapperWithCurrentContext().getTransportsThatHaveNewerObjectVersionImportedWithSameAgentId(agentId, transportGroupId, trackedObjectGroupId, lastChangeDate);
    }

    public int insert(Transport transport) {
        return getMapperWithCurrentContext().insert(transport);
    }

    /**
     * Several single-argument overloads resolve the mode through isBatchContext() and delegate:
     * searchByCriteria, selectCtsChildTransportIdsByParentId, update, updateTransportItem and
     * selectTransportToTicketLinksByTransportIds. The mapper call therefore lives only in the
     * two-argument form.
     */
    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria) {
        return searchByCriteria(transportSearchCriteria, isBatchContext());
    }

    public List<Transport> searchByCriteria(TransportSearchCriteria transportSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(transportSearchCriteria);
    }

    /**
     * Unlike searchByCriteria, this variant has no batch overload and always uses the no-argument
     * mapper lookup.
     */
    public List<Transport> searchByCriteriaWithoutLandscapes(TransportSearchCriteria transportSearchCriteria) {
        return getMapperWithCurrentContext().searchByCriteriaWithoutLandscapes(transportSearchCriteria);
    }

    public List<String> selectCtsChildTransportIdsByParentId(String parentId) {
        return selectCtsChildTransportIdsByParentId(parentId, isBatchContext());
    }

    public List<String> selectCtsChildTransportIdsByParentId(String parentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsChildTransportIdsByParentId(parentId);
    }

    /**
     * The root lookup exists only in the flagged form, so callers must always state the mode.
     */
    public Transport selectCtsRootTransportByChildId(String childId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCtsRootTransportByChildId(childId);
    }

    public int update(Transport transport) {
        return update(transport, isBatchContext());
    }

    public int update(Transport transport, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(transport);
    }

    public int updateTransportItem(TransportItem transportItem) {
        return updateTransportItem(transportItem, isBatchContext());
    }

    public int updateTransportItem(TransportItem transportItem, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateTransportItem(transportItem);
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds) {
        return selectTransportToTicketLinksByTransportIds(transportIds, isBatchContext());
    }

    public List<TransportToTicketLink> selectTransportToTicketLinksByTransportIds(List<String> transportIds, boolean batchMode) {
        // The public name differs from the mapper method it binds, selectTransportToTicketLinks.
        // The id list goes through the base class list helper.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(transportIds, getMapperWithCurrentContext(batchMode)::selectTransportToTicketLinks);
    }
}
