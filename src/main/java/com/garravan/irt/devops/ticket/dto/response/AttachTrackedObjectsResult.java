/*
 * Carries the outcome of attaching tracked objects: two lists of objects that were filtered out
 * (transport denied, or excluded from transport) plus a set of ids. merge unions results from many
 * attach calls, and getFilteredObjectIds flattens both object lists into one set of ids.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public class AttachTrackedObjectsResult implements Serializable {

    /**
     * Builder.Default gives builder-made instances empty collections instead of null, so callers
     * such as merge and getFilteredObjectIds can read them without null checks.
     */
    @Builder.Default
    private Set<String> filteredTpmTrackedObjectIds = new HashSet<>();

    @Builder.Default
    private List<TrackedObjectShortInfo> filteredObjectsWhoseTransportIsDenied = new ArrayList<>();

    @Builder.Default
    private List<TrackedObjectShortInfo> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();

    /**
     * A null or empty input yields an empty result. Only the two object lists are merged, so the
     * result's id set keeps its empty default.
     */
    public static AttachTrackedObjectsResult merge(Collection<AttachTrackedObjectsResult> attachTrackedObjectsResults) {
        if (CollectionUtils.isEmpty(attachTrackedObjectsResults)) {
            return new AttachTrackedObjectsResult();
        }

        // The TreeSet removes duplicates and sorts by TrackedObjectShortInfo's natural order, so
        // that type must be Comparable. An object denied in two inputs appears once in the merged
        // list.
        Set<TrackedObjectShortInfo> unifiedSetOfFilteredObjectsWhoseTransportIsDenied = new TreeSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            unifiedSetOfFilteredObjectsWhoseTransportIsDenied.addAll(attachTrackedObjectsResult.getFilteredObjectsWhoseTransportIsDenied());
        }

        Set<TrackedObjectShortInfo> unifiedSetOfFilteredObjectsThatWereExcludedFromTransport = new TreeSet<>();
        for (AttachTrackedObjectsResult attachTrackedObjectsResult : attachTrackedObjectsResults) {
            unifiedSetOfFilteredObjectsThatWereExcludedFromTransport.addAll(attachTrackedObjectsResult.getFilteredObjectsThatWereExcludedFromTransport());
        }

        return AttachTrackedObjectsResult.builder()
                .filteredObjectsWhoseTransportIsDenied(new ArrayList<>(unifiedSetOfFilteredObjectsWhoseTransportIsDenied))
                .filteredObjectsThatWereExcludedFromTransport(new ArrayList<>(unifiedSetOfFilteredObjectsThatWereExcludedFromTransport))
                .build();
    }

    /**
     * JsonIgnore keeps this derived getter out of JSON output. The union covers only the two
     * object lists, not filteredTpmTrackedObjectIds. An id found in both lists appears once.
     */
    @JsonIgnore
    public Set<String> getFilteredObjectIds() {
        Set<String> filteredObjectIds = new HashSet<>();
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsWhoseTransportIsDenied, GeneralShortInfo::getId));
        filteredObjectIds.addAll(Utils.getValuesSet(filteredObjectsThatWereExcludedFromTransport, GeneralShortInfo::getId));
        return filteredObjectIds;
    }
}
