package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TicketModelInitializationService {

    private final TransportDao transportDao;

    /**
     * Sets on every ticket the active transports linked to it. Transports are looked up per main
     * landscape of the tickets and matched to the tickets through the transport-ticket links.
     */
    public void initActiveTransports(List<Ticket> tickets, String organizationId) {
        Map<String, Ticket> ticketIdToTicket = new HashMap<>();
        tickets.forEach(ticket -> {
            // Each list is reset first, so every ticket ends with a list, empty when nothing
            // matches, and a repeated call does not pile up entries.
            ticket.setTransports(new ArrayList<>());
            ticketIdToTicket.put(ticket.getId(), ticket);
        });
        // Tickets without a main landscape keep an empty list; each landscape is searched only
        // once.
        List<String> landscapeIds = tickets.stream().map(Ticket::getMainLandscapeId).filter(Objects::nonNull).distinct().toList();
        for (String landscapeId : landscapeIds) {
            TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
            transportSearchCriteria.setLandscapeId(landscapeId);
            List<Transport> activeTransports = transportDao.searchByCriteria(transportSearchCriteria).stream()
                .filter(Transport::isActive)
                .toList();
            if (activeTransports.isEmpty()) {
                continue;
            }
            Map<String, Transport> transportIdToTransport = new HashMap<>();
            activeTransports.forEach(transport -> transportIdToTransport.put(transport.getId(), transport));
            // Links to tickets outside the given list are ignored; a ticket linked from several
            // landscapes collects transports from all of them.
            for (TransportToTicketLink link : transportDao.selectTransportToTicketLinksByTransportIds(new ArrayList<>(transportIdToTransport.keySet()))) {
                Ticket ticket = ticketIdToTicket.get(link.getTicketId());
                if (ticket != null) {
                    ticket.getTransports().add(transportIdToTransport.get(link.getTransportId()));
                }
            }
        }
    }
}
