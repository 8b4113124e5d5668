/*
 * Finds transports of an organization and fills in the data linked to them. A single lookup goes
 * through findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound: it tries the id first, then scans
 * the organization's transports for a matching technical id, then attaches the landscape.
 * getTransportByIdWithLinks builds on that lookup and fills tickets, tracked objects, batch, CTS
 * and group relatives through TransportDao and TransportModelInitializationService.
 */
package com.garravan.irt.devops.transport;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.LandscapeSearchService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TransportSearchService {

    private final TransportDao transportDao;

    private final TransportModelInitializationService transportModelInitializationService;

    private final LandscapeSearchService landscapeSearchService;

    /**
     * Every transport of the organization, newest first; PI CTS children are attached to their
     * roots.
     */
    public List<Transport> searchByCriteria(String organizationId) {
        // The DAO result is copied into a new ArrayList so that it can be sorted in place here and
        // then passed on for filtering.
        List<Transport> transports = new ArrayList<>(transportDao.searchByCriteria(new TransportSearchCriteria(organizationId)));
        // Sorts by newest creation date first, with transports that have no creation date at the
        // end. For example, creation times 5, null, 9 sort as 9, 5, null.
        transports.sort(Comparator.comparing(Transport::getCreationDate, Comparator.nullsLast(Comparator.reverseOrder())));
        transportModelInitializationService.filterPiCtsRootTransportsAndInitTheirChildItemsIfNeeds(transports);
        return transports;
    }

    /**
     * Accepts the id or the technical id (e.g. "TR-42") of the transport.
     */
    public Transport findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(String transportIdOrTechnicalId, String organizationId, boolean batchMode) {
        Transport transport = transportDao.getByIdAndOrganizationId(transportIdOrTechnicalId, organizationId);
        if (transport == null) {
            // This is the fallback when no transport has that id. All transports of the
            // organization are loaded, and the first one whose technical id equals the argument is
            // used. If none matches, an ApplicationException names the argument.
            transport = transportDao.searchByCriteria(new TransportSearchCriteria(organizationId), batchMode).stream()
                .filter(candidate -> Objects.equals(candidate.getTechnicalTransportId(), transportIdOrTechnicalId))
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Cannot find Transport by id %s", transportIdOrTechnicalId)));
        }
        // The landscape is loaded only when it is not set yet and an id is stored. A transport
        // without a landscape id keeps a null landscape, so callers must handle that case.
        if (transport.getLandscape() == null && transport.getLandscapeId() != null) {
            transport.setLandscape(landscapeSearchService.getLandscapeByIdAndOrganizationId(transport.getLandscapeId(), organizationId, batchMode));
        }
        return transport;
    }

    /**
     * The transport with its tickets, objects, CTS relatives, batch and group siblings, and the
     * landscape items it can be imported to or rolled back from.
     */
    public Transport getTransportByIdWithLinks(String transportIdOrTechnicalId, String organizationId) {
        // Every lookup in this method runs with batchMode false.
        boolean batchMode = false;
        Transport transport = findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, organizationId, batchMode);
        transportModelInitializationService.initTickets(transport);
        transportModelInitializationService.initTrackedObjectsForTransportItems(transport.getTransportItems(), organizationId, batchMode);
        transportModelInitializationService.initTransportsWithTheSameBatchId(transport);

        List<Transport> ctsChildTransports = new ArrayList<>();
        // Child ids that no longer resolve in the organization are skipped rather than added as
        // null.
        for (String childId : transportDao.selectCtsChildTransportIdsByParentId(transport.getId(), batchMode)) {
            Transport child = transportDao.getByIdAndOrganizationId(childId, organizationId);
            if (child != null) {
                ctsChildTransports.add(child);
            }
        }
        transport.setCtsChildTransports(ctsChildTransports);
        transport.setRootTransport(transportDao.selectCtsRootTransportByChildId(transport.getId(), batchMode));

        if (transport.getGroupId() != null) {
            TransportSearchCriteria groupCriteria = new TransportSearchCriteria(organizationId);
            groupCriteria.setGroupId(transport.getGroupId());
            // Siblings are the other transports with the same group id; the transport itself is
            // filtered out by id.
            transport.setTransportsWithTheSameGroupId(
                transportDao.searchByCriteria(groupCriteria, batchMode).stream()
                    .filter(sibling -> !sibling.getId().equals(transport.getId()))
                    .toList()
            );
        } else {
            // A missing group id gives an empty list rather than null, so callers can iterate
            // without a null check.
            transport.setTransportsWithTheSameGroupId(new ArrayList<>());
        }
        transportModelInitializationService.initUserDisplayedNames(List.of(transport), organizationId);
        // Import and rollback targets need the landscape, so they are computed only when it is
        // set.
        if (transport.getLandscape() != null) {
            transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(transport.getLandscape(), transport, false);
        }
        return transport;
    }
}
