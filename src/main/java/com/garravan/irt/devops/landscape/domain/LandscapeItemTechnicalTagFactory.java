package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.Tag;

import java.util.UUID;

/**
 * Technical tags mark the objects that belong to a landscape item of a composite landscape, as
 * the source or as the target of its binary landscape; the denying rules refer to them by name.
 */
public final class LandscapeItemTechnicalTagFactory {

    private LandscapeItemTechnicalTagFactory() {
    }

    public static Tag createLandscapeItemTechnicalTag(String systemDescription, String agentSystemId, String organizationId, boolean source) {
        Tag tag = new Tag();
        // Each call gets a new random id, so two tags with the same name still differ by id.
        tag.setId(UUID.randomUUID().toString());
        tag.setOrganizationId(organizationId);
        // The name is direction, description and system id joined by underscores. For example,
        // true, "DEV", "ABC" gives "SOURCE_DEV_ABC".
        tag.setName(String.format("%s_%s_%s", source ? "SOURCE" : "TARGET", systemDescription, agentSystemId));
        return tag;
    }
}
