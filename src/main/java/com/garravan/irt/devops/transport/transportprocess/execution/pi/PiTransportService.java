package com.garravan.irt.devops.transport.transportprocess.execution.pi;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Transports of a PI/PO landscape that is not managed by the integrated transport management: the
 * file transports are made on the PI system and only found here.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiTransportService {

    private final TrackedObjectDao trackedObjectDao;

    /**
     * The object versions synchronized from the source system carry the id of the PI transport
     * request they were exported with.
     */
    public ProTransport findFileTransportOnSourceSystem(Landscape landscape, String externalTransportId) {
        String sourceAgentId = landscape.getSourceAgentId();
        // The criteria hold only the source agent and the two PI registry types, not the transport
        // id, so every such tracked object of the agent is loaded and then filtered in memory.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
            .agentId(sourceAgentId)
            .registryTypes(List.of(RegistryType.REPOSITORY, RegistryType.INTEGRATION_DIRECTORY))
            .build();
        // The call is made on externalTransportId, so it must not be null; objects without a
        // transport request id never match.
        List<String> trackedObjectVersionIds = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false).stream()
            .filter(trackedObject -> externalTransportId.equals(trackedObject.getDeserializedAdditionalData().getTransportRequestId()))
            .map(TrackedObject::getId)
            .toList();
        // An id that matches no object fails here rather than giving a transport with no object
        // versions.
        if (trackedObjectVersionIds.isEmpty()) {
            throw new ApplicationException(String.format(
                "Cannot find transport %s on the source system of landscape %s", externalTransportId, landscape.getName()));
        }
        ProTransport proTransport = new ProTransport();
        proTransport.setTransportId(externalTransportId);
        proTransport.setTrackedObjectVersionIds(trackedObjectVersionIds);
        return proTransport;
    }
}
