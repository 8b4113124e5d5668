/*
 * Adds a warning to each source transport item whose tracked object carries a tag named in the
 * landscape's transport validation tags. The tag names come from the landscape's additional data,
 * and the method returns at once when there are none. Otherwise it loads the tags of every
 * non-null tracked object in one call, then walks the source items again and appends one warning
 * per matching tag to the item's additional data. The warnings are only added to the items in
 * memory; this method neither serializes nor stores them.
 */
package com.garravan.irt.devops.transport.transportprocess.domain.validation.operation;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * A landscape can name validation tags; objects carrying one of them are transported with a
 * warning for the reviewer.
 */
@Service
@RequiredArgsConstructor
public class TagValidator {

    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public void createWarningsIfObjectsAreLinkedWithLandscapeValidationTags(Transport transport, boolean batchMode) {
        List<String> validationTags = transport.getLandscape().getDeserializedAdditionalData().getTransportValidationTags();
        // isEmpty is true for a null list as well as an empty one, so a landscape without
        // validation tags never triggers the tag loading below.
        if (CollectionUtils.isEmpty(validationTags)) {
            return;
        }
        List<TrackedObject> trackedObjects = transport.getSourceTransportItems().stream()
            .map(TransportItem::getTrackedObject)
            .filter(Objects::nonNull)
            .toList();
        // All tags are loaded in one call before the loop, because the loop reads getTags() on
        // each object; items without a tracked object are left out of this call.
        trackedObjectModelInitializationService.initTags(new ArrayList<>(trackedObjects), transport.getOrganizationId(), batchMode);
        for (TransportItem transportItem : transport.getSourceTransportItems()) {
            if (transportItem.getTrackedObject() == null) {
                continue;
            }
            // emptyIfNull makes an object whose tags are null produce no warnings instead of
            // failing.
            for (Tag tag : CollectionUtils.emptyIfNull(transportItem.getTrackedObject().getTags())) {
                // The match is an exact, case-sensitive comparison of names, and each matching tag
                // adds its own warning, so an object with two validation tags gets two warnings.
                if (validationTags.contains(tag.getName())) {
                    transportItem.getDeserializedAdditionalData().getValidationWarnings().add(
                        String.format("The object is tagged with validation tag %s of the landscape", tag.getName()));
                }
            }
        }
    }
}
