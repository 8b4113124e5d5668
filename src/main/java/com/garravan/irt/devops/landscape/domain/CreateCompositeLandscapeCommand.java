/*
 * Carries the prepared parts of a new composite landscape from the step that builds them to the
 * step that stores them. These parts are the composite itself, the objects found across its
 * branch, the links between its binary landscapes, and the technical tags with their links to
 * tracked object groups.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Everything prepared for the creation of a composite landscape; nothing of it is persisted yet.
 */
@Getter
@Builder
@ToString
public class CreateCompositeLandscapeCommand {

    private final CompositeLandscape compositeLandscapeToCreate;

    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();

    @Builder.Default
    private final List<AddBinaryLandscapeLinkRequest> binaryLandscapeLinksToCreate = new ArrayList<>();

    @Builder.Default
    private final List<Tag> technicalTagsToCreate = new ArrayList<>();

    @Builder.Default
    private final List<TagToTrackedObjectGroupLink> technicalTagLinksToCreate = new ArrayList<>();
}
