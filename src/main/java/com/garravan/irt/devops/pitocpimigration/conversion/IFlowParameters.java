/*
 * Immutable serializable identity of one iFlow and its package, each with a technical and a
 * displayed name, plus a URL and the profile type.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class IFlowParameters implements Serializable {

    private final String iflowTechnicalName;

    private final String iflowDisplayedName;

    private final String url;

    private final String packageTechnicalName;

    private final String packageDisplayedName;

    private final ProfileType profileType;
}
