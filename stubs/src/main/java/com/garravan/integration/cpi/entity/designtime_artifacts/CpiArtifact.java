// Stands in for CpiArtifact, an entity of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CpiArtifact {

    private String externalId;

    private String technicalName;

    private String displayedName;

    private String description;

    private CpiArtifactType type;

    private String version;

    private String packageExternalId;

    private String packageTechnicalName;

    private Date modificationDate;

    public String getTrackedObjectType() {
        return type == null ? null : type.getTrackedObjectType();
    }
}
