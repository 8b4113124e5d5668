/*
 * Builds a CompositeLandscape from the landscape rows that carry its id: one DAO query, a sort by
 * order number, then platform and transport workflow taken from the first landscape after sorting.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.dao.daowrapper.LandscapeDao;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * A composite landscape is the set of landscapes that share its id, in their order numbers.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CompositeLandscapeSearchService {

    private final LandscapeDao landscapeDao;

    public CompositeLandscape getCompositeLandscapeById(String compositeLandscapeId, String organizationId, boolean batchMode) {
        // Copied into a new ArrayList so that the in-place sort below works whatever list type the
        // DAO returns.
        List<Landscape> landscapes = new ArrayList<>(landscapeDao.selectByCompositeLandscapeId(compositeLandscapeId, organizationId, batchMode));
        // No rows means no composite landscape, which is an error rather than an empty result.
        if (landscapes.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find composite landscape with id %s", compositeLandscapeId));
        }
        // Ascending order number; e.g. numbers 3, 1, 2 become 1, 2, 3, and equal numbers keep the
        // DAO order because List.sort is stable.
        landscapes.sort(Comparator.comparingInt(Landscape::getOrderNumber));
        CompositeLandscape compositeLandscape = new CompositeLandscape();
        compositeLandscape.setId(compositeLandscapeId);
        // Platform and workflow come from the landscape with the lowest order number; the values
        // of the other landscapes are not compared.
        compositeLandscape.setPlatform(landscapes.get(0).getPlatform());
        compositeLandscape.setTransportWorkflow(landscapes.get(0).getTransportWorkflow());
        compositeLandscape.setLandscapes(landscapes);
        return compositeLandscape;
    }
}
