package com.garravan.irt.common.model.ctt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import lombok.Data;

/**
 * A reference of a Cloud Integration artifact to a shared artifact (script collection, message
 * mapping, function libraries), as the tenant reports it.
 */
@Data
public class CpiArtifactReference implements Serializable {

    private String type;

    private String bundleSymbolicName;

    private String packageTechnicalName;

    // The symbolic name of the referenced bundle is the technical name of the referenced artifact.
    @JsonIgnore
    public String getName() {
        // Being JSON-ignored, this alias never adds a separate name property next to
        // bundleSymbolicName.
        return bundleSymbolicName;
    }
}
