package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TestingTemplateRunSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketSearchService {

    private final TicketDao ticketDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TicketModelInitializationService ticketModelInitializationService;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final TestingTemplateRunSearchService testingTemplateRunSearchService;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public List<Ticket> searchByCriteria(TicketSearchCriteria ticketSearchCriteria, boolean batchMode) {
        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        initLandscapes(tickets, ticketSearchCriteria.getOrganizationId(), batchMode);
        return tickets;
    }

    public GetTicketsByFilterResponse getTicketsByFilter(TicketFilter ticketFilter) {
        boolean batchMode = false;
        ticketFilter.wrapParams();
        List<Ticket> tickets = ticketDao.selectByFilter(ticketFilter, batchMode);
        int totalCountOfObjects = ticketDao.getCountByFilter(ticketFilter, batchMode);
        initLandscapes(tickets, ticketFilter.getOrganizationId(), batchMode);
        if (ticketFilter.isInitLastTestingTemplateRun()) {
            tickets.stream()
                .filter(ticket -> ticket.getTestingTemplateId() != null)
                .forEach(ticket -> ticket.setLastTestingTemplateRun(
                    testingTemplateRunDao.getLastByTestingTemplateId(ticket.getTestingTemplateId(), ticketFilter.getOrganizationId(), batchMode)
                ));
        }
        GetTicketsByFilterResponse response = new GetTicketsByFilterResponse();
        response.setTickets(tickets);
        response.setTotalCountOfObjects(totalCountOfObjects);
        Integer pageSize = ticketFilter.getCountOfObjectsOnPage();
        response.setCountOfPages(pageSize == null || pageSize <= 0 ? 1 : trackedObjectSearchService.getCountOfPages(totalCountOfObjects, pageSize));
        return response;
    }

    public List<Ticket> getTicketsByTrackedObjectId(String trackedObjectId, String organizationId) {
        boolean batchMode = false;
        List<String> ticketIds = ticketDao.getTicketToTrackedObjectLinksByTrackedObjectId(trackedObjectId, batchMode).stream()
            .map(TicketToTrackedObjectLink::getTicketId)
            .distinct()
            .toList();
        if (ticketIds.isEmpty()) {
            return new ArrayList<>();
        }
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        return searchByCriteria(ticketSearchCriteria, batchMode);
    }

    /**
     * The ticket with its landscapes, active transports, objects and relations; the last testing
     * run with its test runs only when asked for, since it is needed only for display.
     */
    public Ticket getFullyInitializedTicketById(String ticketId, String organizationId, boolean initLastTestingTemplateRun, boolean batchMode) {
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find Ticket by id %s", ticketId));
        }
        initLandscapes(List.of(ticket), organizationId, batchMode);
        ticketModelInitializationService.initActiveTransports(List.of(ticket), organizationId);
        ticket.setCttProObjects(ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticketId, true, organizationId, batchMode));
        List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticketId, batchMode);
        for (TicketRelation ticketRelation : ticketRelations) {
            ticketRelation.setFirstTicket(ticketDao.getByIdAndOrganizationId(ticketRelation.getFirstTicketId(), organizationId, batchMode));
            ticketRelation.setSecondTicket(ticketDao.getByIdAndOrganizationId(ticketRelation.getSecondTicketId(), organizationId, batchMode));
        }
        ticket.setTicketRelations(ticketRelations);
        if (initLastTestingTemplateRun && ticket.getTestingTemplateId() != null) {
            ticket.setLastTestingTemplateRun(testingTemplateRunSearchService.getLastTestingTemplateRunByTestingTemplateId(ticket.getTestingTemplateId(), organizationId, true, batchMode));
        }
        return ticket;
    }

    private void initLandscapes(List<Ticket> tickets, String organizationId, boolean batchMode) {
        Map<String, Landscape> landscapeCache = new HashMap<>();
        for (Ticket ticket : tickets) {
            ticket.setSourceLandscape(loadLandscape(ticket.getSourceLandscapeId(), organizationId, landscapeCache, batchMode));
            ticket.setTargetLandscape(loadLandscape(ticket.getTargetLandscapeId(), organizationId, landscapeCache, batchMode));
            ticket.setMigrationLandscape(loadLandscape(ticket.getMigrationLandscapeId(), organizationId, landscapeCache, batchMode));
        }
    }

    private Landscape loadLandscape(String landscapeId, String organizationId, Map<String, Landscape> landscapeCache, boolean batchMode) {
        if (StringUtils.isEmpty(landscapeId)) {
            return null;
        }
        return landscapeCache.computeIfAbsent(landscapeId, id -> landscapeSearchService.getLandscapeByIdAndOrganizationId(id, organizationId, batchMode));
    }
}
