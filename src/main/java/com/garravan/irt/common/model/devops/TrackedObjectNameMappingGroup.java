package com.garravan.irt.common.model.devops;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The names of one object on the source and on the target item of a landscape.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectNameMappingGroup {

    /**
     * Either mapping may be null, for instance after the no-argument constructor.
     */
    private TrackedObjectNameMapping sourceMapping;

    private TrackedObjectNameMapping targetMapping;
}
