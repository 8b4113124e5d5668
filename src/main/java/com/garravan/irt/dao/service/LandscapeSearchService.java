/*
 * Loads landscapes by id or by name within an organization and throws ApplicationException when
 * none is found. The id lookup also attaches agents to the landscape items through
 * LandscapeModelInitializationService. The other id-based methods build on that lookup: one adds
 * the direct successor and predecessor landscapes, the other checks that an item belongs to a
 * given agent. The name lookup returns the landscape without the agent step.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.initialization.LandscapeModelInitializationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class LandscapeSearchService {

    private final LandscapeDao landscapeDao;
    private final LandscapeModelInitializationService landscapeModelInitializationService;

    /**
     * Same lookup outside batch mode.
     */
    public Landscape getLandscapeByIdAndOrganizationId(String landscapeId, String organizationId) {
        return getLandscapeByIdAndOrganizationId(landscapeId, organizationId, false);
    }

    public Landscape getLandscapeByIdAndOrganizationId(String landscapeId, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        // A missing landscape is an error, so callers never receive null.
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find landscape with id %s", landscapeId));
        }
        // The transport steps read the systems' agents from the items (Transport#getSourceAgent).
        landscapeModelInitializationService.initAgentForLandscapeItems(landscape.getLandscapeItems(), organizationId);
        return landscape;
    }

    public Landscape getLandscapeByNameAndOrganizationId(String name, String organizationId, boolean batchMode) {
        Landscape landscape = landscapeDao.getByNameAndOrganizationId(name, organizationId, batchMode);
        if (landscape == null) {
            throw new ApplicationException(String.format("Cannot find landscape with name %s", name));
        }
        // Unlike the id lookup, the agents of the items are not attached here.
        return landscape;
    }

    /**
     * With initLinkedLandscapes the direct successors and predecessors of a binary landscape are
     * loaded as well.
     */
    public Landscape getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(String landscapeId,
                                                                                  String organizationId,
                                                                                  boolean initLinkedLandscapes,
                                                                                  boolean batchMode) {
        // The base landscape comes from the id lookup, so its items carry agents; the linked
        // landscapes loaded below are read straight from the DAO and do not.
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        if (initLinkedLandscapes) {
            // The DAO calls return only ids, without an organization argument; loadLandscapes then
            // loads each id scoped to organizationId.
            landscape.setSuccessors(loadLandscapes(landscapeDao.selectSuccessorIds(landscapeId, batchMode), organizationId, batchMode));
            landscape.setPredecessors(loadLandscapes(landscapeDao.selectPredecessorIds(landscapeId, batchMode), organizationId, batchMode));
        }
        return landscape;
    }

    /**
     * The landscape, checked to hold an item of the agent; otherwise an error.
     */
    public Landscape getAndValidateThatLandscapeContainsItemWithAgentId(String landscapeId, String organizationId, String agentId, boolean batchMode) {
        Landscape landscape = getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        // A null item list counts as no match, and a null agentId never matches; e.g. items for
        // agents A1 and A2 checked against A3 throw.
        boolean containsAgent = landscape.getLandscapeItems() != null
            && landscape.getLandscapeItems().stream().anyMatch(landscapeItem -> agentId != null && agentId.equals(landscapeItem.getAgentId()));
        if (!containsAgent) {
            throw new ApplicationException(String.format("Landscape %s has no item for agent %s", landscape.getName(), agentId));
        }
        return landscape;
    }

    /**
     * One query per id; an id with no landscape in the organization is dropped, so the result can
     * be shorter than the set, and its order follows the set's iteration order.
     */
    private List<Landscape> loadLandscapes(Set<String> landscapeIds, String organizationId, boolean batchMode) {
        List<Landscape> landscapes = new ArrayList<>();
        for (String id : landscapeIds) {
            Landscape landscape = landscapeDao.getByIdAndOrganizationId(id, organizationId, batchMode);
            if (landscape != null) {
                landscapes.add(landscape);
            }
        }
        return landscapes;
    }
}
