package com.garravan.irt.common.model.devops;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A chain of landscapes (one per transport stage) managed together; it is no table of its own but
 * is assembled from the landscapes sharing a composite landscape id.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class CompositeLandscape extends AbstractEntity {

    private Platform platform;

    private TransportWorkflow transportWorkflow;

    private List<Landscape> landscapes = new ArrayList<>();

    /**
     * The landscapes are ordered by their order number; id, platform and workflow come from the
     * first one.
     */
    public static CompositeLandscape createFromLandscapes(List<Landscape> landscapes) {
        if (landscapes == null || landscapes.isEmpty()) {
            throw new IllegalArgumentException("A composite landscape needs at least one landscape");
        }
        CompositeLandscape compositeLandscape = new CompositeLandscape();
        // Copied into its own list, so sorting never reorders the caller's list.
        compositeLandscape.getLandscapes().addAll(landscapes);
        // Sorted before the first landscape is read, so the list follows stage order, lowest order
        // number first.
        compositeLandscape.getLandscapes().sort(Comparator.comparingInt(Landscape::getOrderNumber));
        Landscape firstLandscape = compositeLandscape.getFirstLandscape();
        // The composite's id is the composite landscape id its landscapes share, not the id of one
        // landscape.
        compositeLandscape.setId(firstLandscape.getCompositeLandscapeId());
        compositeLandscape.setPlatform(firstLandscape.getPlatform());
        compositeLandscape.setTransportWorkflow(firstLandscape.getTransportWorkflow());
        return compositeLandscape;
    }

    public Landscape getFirstLandscape() {
        // Takes the minimum instead of index 0, so it holds even when a setter puts in an unsorted
        // list; an empty list throws.
        return landscapes.stream()
            .min(Comparator.comparingInt(Landscape::getOrderNumber))
            .orElseThrow(() -> new IllegalStateException("Composite landscape " + id + " has no landscapes"));
    }
}
