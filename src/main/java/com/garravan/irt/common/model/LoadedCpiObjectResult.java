/*
 * Carries a downloaded Cloud Integration object model and its download time, with optional
 * additional attributes.
 */
package com.garravan.irt.common.model;

import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A Cloud Integration artifact downloaded during synchronization and how long the download took.
 */
@Getter
@Setter
@NoArgsConstructor
public class LoadedCpiObjectResult {

    private CpiObjectModel cpiObjectModel;

    private long downloadTime;

    private AdditionalAttributes additionalAttributes;

    /**
     * Leaves additionalAttributes null until the generated setter is called.
     */
    public LoadedCpiObjectResult(CpiObjectModel cpiObjectModel, long downloadTime) {
        this.cpiObjectModel = cpiObjectModel;
        this.downloadTime = downloadTime;
    }
}
