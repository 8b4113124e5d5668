/*
 * Holds the outcome of planning a composite landscape update as immutable values that are set only
 * through the Lombok builder. Two flags say whether name mappings and technical tags are rebuilt.
 * Each list field defaults to a new empty ArrayList when the builder leaves it unset, so a command
 * built without it yields an empty list rather than null.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The updated composite landscape and, when its name mappings or technical tags are rebuilt, the
 * old entries to delete and the new ones to create.
 */
@Getter
@Builder
@ToString
public class UpdateCompositeLandscapeCommand {

    private final CompositeLandscape compositeLandscapeToUpdate;

    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();

    private final boolean requiresObjectNameMappingReinitialization;

    @Builder.Default
    private final List<ObjectAcrossTheBranchOfCompositeLandscape> newObjectsAcrossTheBranchOfCompositeLandscape = new ArrayList<>();

    /**
     * Flag for rebuilding technical tags; the three tag lists below hold the tag ids to delete,
     * the tags to create and their links to object groups.
     */
    private final boolean requiresTechnicalTagsReinitialization;

    @Builder.Default
    private final List<String> technicalTagIdsToDelete = new ArrayList<>();

    @Builder.Default
    private final List<Tag> technicalTagsToCreate = new ArrayList<>();

    @Builder.Default
    private final List<TagToTrackedObjectGroupLink> technicalTagLinksToCreate = new ArrayList<>();
}
