package com.garravan.irt.common.model.ctt.taggingrule;

import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Links the given tags to every synchronized object of the agents whose type is among the object
 * types (all types when empty) and whose name matches the pattern (all names when blank).
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TaggingRule extends AbstractEntity {

    private String name;

    private String organizationId;

    private String objectNamePattern;

    /**
     * Starts empty and so, by default, matches all object types.
     */
    private List<TrackedObjectType> objectTypes = new ArrayList<>();

    /**
     * Left out of toString, so printing a rule does not print every linked agent and tag.
     */
    @ToString.Exclude
    private List<Agent> agents = new ArrayList<>();

    @ToString.Exclude
    private List<Tag> tags = new ArrayList<>();
}
