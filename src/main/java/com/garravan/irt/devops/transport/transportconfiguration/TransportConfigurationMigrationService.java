/*
 * Copies the latest stored transport configuration of each ticket object from a migration ticket's
 * migration landscape to its target landscape. For each requested ticket,
 * migrateTransportConfigurations checks the ticket and loads both landscapes. It pairs their items
 * by position through mapLandscapeItems. Then, for each attached tracked object whose type has a
 * registered service, it rekeys every parameter value from migration item ids to target item ids
 * and saves the result under the target landscape. All tickets are handled inside one Spring
 * transaction.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Copies the transport configurations of the objects of migration tickets from the migration
 * landscape to the ticket's target landscape; the values of the n-th system of one landscape go
 * to the n-th system of the other.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportConfigurationMigrationService {

    private final TicketDao ticketDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final LandscapeSearchService landscapeSearchService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    /**
     * Used twice per object: first to skip unsupported types, then to fetch the service that reads
     * parameters and saves the configuration.
     */
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    /**
     * Returns how many configurations were saved across all tickets. A ticket that is missing, is
     * not a migration ticket or has no target landscape throws at that ticket, so later tickets
     * are not processed.
     */
    @Transactional
    public int migrateTransportConfigurations(MigrateTransportConfigurationsRequest request, String organizationId, String currentUserName) {
        // Every DAO and search call below runs with batch mode off.
        boolean batchMode = false;
        int migrated = 0;
        for (String ticketId : request.getMigrationTicketIds()) {
            Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
            // A missing ticket and a ticket of another type fail with the same message, which
            // names the requested id.
            if (ticket == null || !TicketType.MIGRATION.equals(ticket.getTicketType())) {
                throw new ApplicationException(String.format("Ticket %s is not a migration ticket", ticketId));
            }
            if (ticket.getTargetLandscapeId() == null) {
                throw new ApplicationException(String.format("Migration ticket %s has no target landscape", ticket.getTechnicalTicketId()));
            }
            Landscape migrationLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode);
            Landscape targetLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode);
            // Pairing is positional, so the values of the first migration item go to the first
            // target item, and so on.
            Map<String, String> migrationItemIdToTargetItemId = mapLandscapeItems(migrationLandscape, targetLandscape);
            List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.findTrackedObjectsForTicket(ticketId, false, organizationId, batchMode);
            for (TrackedObject trackedObject : trackedObjects) {
                // An attachedToTicket of null counts as not attached. Objects that are skipped
                // here are not counted.
                if (!Boolean.TRUE.equals(trackedObject.getAttachedToTicket()) || !transportConfigurationServiceLocator.isSupported(trackedObject.getObjectType())) {
                    continue;
                }
                // The lookup is by the object's group id within the migration landscape, and only
                // the first returned configuration is used.
                List<TransportConfiguration> stored = transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                    migrationLandscape.getId(), List.of(trackedObject.getGroupId()), batchMode);
                // An object with no configuration stored in the migration landscape is skipped
                // silently and not counted.
                if (stored.isEmpty()) {
                    continue;
                }
                TransportConfigurationData data = stored.get(0).getDeserializedAdditionalData().getTransportConfigurationData();
                CommonTransportConfigurationService service = transportConfigurationServiceLocator.getService(trackedObject.getObjectType());
                // Each parameter's item-to-value map is rebuilt with target ids. For example, with
                // migration items [M1, M2, M3] and target items [T1, T2], a value under M1 moves
                // to T1, and a value under M3 is dropped because M3 has no counterpart.
                for (TransportConfigurationParameterData parameter : service.getTransportConfigurationParameters(data)) {
                    Map<String, String> values = new HashMap<>();
                    parameter.getLandscapeItemIdToValue().forEach((landscapeItemId, value) -> {
                        String targetItemId = migrationItemIdToTargetItemId.get(landscapeItemId);
                        if (targetItemId != null) {
                            values.put(targetItemId, value);
                        }
                    });
                    // The map is cleared and refilled in place, so the data object that is saved
                    // below carries only the rekeyed values.
                    parameter.getLandscapeItemIdToValue().clear();
                    parameter.getLandscapeItemIdToValue().putAll(values);
                }
                // In the order the locator's saveTransportConfiguration names these arguments, the
                // two true flags sit in the skipValidation and encryptSecretParameters positions.
                // The comment records the source landscape's name.
                service.saveTransportConfiguration(targetLandscape.getId(), trackedObject.getId(), data, "Migrated from " + migrationLandscape.getName(),
                    true, true, organizationId, currentUserName);
                migrated++;
            }
        }
        log.debug("{} transport configurations were migrated", migrated);
        return migrated;
    }

    /**
     * Pairs items by list index up to the shorter list's length, so extra items on either side
     * stay unmapped. An empty landscape yields an empty map, which makes every value get dropped.
     * If a migration item id repeats, the later pairing wins.
     */
    private Map<String, String> mapLandscapeItems(Landscape migrationLandscape, Landscape targetLandscape) {
        Map<String, String> result = new HashMap<>();
        List<LandscapeItem> migrationItems = migrationLandscape.getLandscapeItems();
        List<LandscapeItem> targetItems = targetLandscape.getLandscapeItems();
        for (int index = 0; index < Math.min(migrationItems.size(), targetItems.size()); index++) {
            result.put(migrationItems.get(index).getId(), targetItems.get(index).getId());
        }
        return result;
    }
}
