// Stands in for CreateScriptCollectionRequest of the maker's Cloud Integration client library.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import com.garravan.integration.cpi.stub.ArtifactRequest;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateScriptCollectionRequest implements ArtifactRequest {

    private String id;

    private String name;

    private String description;

    private String packageExternalId;

    private String packageTechnicalName;
}
