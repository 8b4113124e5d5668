package com.garravan.irt.common.model.devops;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One object followed through the landscapes of a composite landscape: its name mapping group on
 * each landscape of the branch.
 */
@Getter
@Setter
@ToString
public class ObjectAcrossTheBranchOfCompositeLandscape {

    /**
     * One group per landscape of the branch; starts empty and is never null unless set.
     */
    private List<TrackedObjectNameMappingGroup> objectNameMappingGroups = new ArrayList<>();
}
