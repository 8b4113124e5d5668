package com.garravan.irt.common.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Reference to an iFlow integration object kept in the additional data of an iFlow chain.
 */
@Getter
@Setter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CpiObjectShortInfo extends GeneralShortInfo {

    private String technicalName;

    private String displayedName;

    // Technical name of the package holding the iFlow.
    private String packageName;

    /**
     * Without CPI data the technical and package names stay null; the id and the title are always
     * copied.
     */
    public CpiObjectShortInfo(IntegrationObject iflowIntegrationObject) {
        super(iflowIntegrationObject.getId());
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        this.technicalName = cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getTechnicalName() : null;
        this.packageName = cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getDeserializedAdditionalData().getPackageTechnicalName() : null;
        // The displayed name comes from the integration object's title, not from the CPI data.
        this.displayedName = iflowIntegrationObject.getTitle();
    }
}
